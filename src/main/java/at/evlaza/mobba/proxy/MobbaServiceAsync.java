/*
 * Runs MobbaService calls off the main thread while a non-cancelable progress dialog is shown,
 * then hands the result to an OnTaskCompleted listener. Each argument is a request object whose
 * class name selects the service method.
 */
package at.evlaza.mobba.proxy;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import at.evlaza.mobba.R;

import java.lang.reflect.Method;

public class MobbaServiceAsync extends AsyncTask<Object, Integer, Object> {

    private Context context;

    private OnTaskCompleted listener;

    private ProgressDialog dialog;

    public MobbaServiceAsync(Context c, OnTaskCompleted listener){
        this.context = c;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... objects) {

        MobbaService service = new MobbaService();

        Object result = null;
        for (Object o: objects) {
            try {
                if(!this.isCancelled()) {
                    // derive the service method name from the request class name
                    String serviceMethodCalled = o.getClass().getName();
                    // Example: at.evlaza.mobba.proxy.messages.AuthenticateRequest becomes
                    // Authenticate. getMethod needs the exact parameter type, so a subclass of a
                    // request class finds no method.
                    serviceMethodCalled = serviceMethodCalled.substring(serviceMethodCalled.lastIndexOf(".") + 1).replaceAll("Request$","");
                    Method method = service.getClass().getMethod(serviceMethodCalled, o.getClass());
                    result = method.invoke(service, o);
                }
            } catch (Exception e) {
                Log.w(getClass().getName(), "cant execute", e);
                result = null;
            }
        }
        return result;
    }

    @Override
    protected void onPreExecute() {

        this.dialog = new ProgressDialog(this.context);
        this.dialog.setIndeterminate(true);
        this.dialog.setCancelable(false);
        this.dialog.setMessage(this.context.getString(R.string.mobbaservice_async_load));
        this.dialog.show();
    }

    @Override
    protected void onPostExecute(Object o) {
        if(this.dialog.isShowing())
            this.dialog.dismiss();
        // on the main thread; a failed call hands on null
        if(this.listener != null)
            listener.onTaskCompleted(o);
    }
}
