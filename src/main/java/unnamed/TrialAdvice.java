/*
 * Base for an advice that an implementation shows on an activity, keeping the request code and
 * listener used to report the user's action.
 */
package unnamed;

import ru.selmemex.android.activities.SelmemexActivity;

public abstract class TrialAdvice {
    public interface ResultListener {
        public void onResult(int requestCode, int action);
    }
    protected final int requestCode;
    protected final ResultListener listener;

    public TrialAdvice(int requestCode, ResultListener listener){
        this.requestCode = requestCode;
        this.listener = listener;
    }

    public abstract void show(SelmemexActivity activity);
}
