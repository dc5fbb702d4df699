/*
 * Callback that receives the service call's result as a plain Object, which the receiver must
 * cast.
 */
package at.evlaza.mobba.proxy;

public interface OnTaskCompleted{
    void onTaskCompleted(Object result);
}
