/*
 * Base dialog fragment that binds injected views when its view is created and sends a released
 * Back key through an overridable hook, a dismissal and a cancel. Every cancel is forwarded to an
 * optional CancelListener. The listener and extraData are cleared when the view is destroyed, so
 * they must be set again for each new view.
 */
package app.lock.core;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;

import butterknife.ButterKnife;

public abstract class BaseConfirmDialogFragment extends DialogFragment {
    private static final String TAG = BaseConfirmDialogFragment.class.getSimpleName();

    protected CancelListener cancelListener;
    protected Object extraData;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result= false;
                // Only the release of Back is handled and consumed, and the press passes through.
                // Consuming the release keeps the dialog's own Back handling from cancelling a
                // second time, so onCancel is reached once, by the explicit call.
                if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()== KeyEvent.ACTION_UP){
                    result=true;
                    onBackKeyPressed();
                    dismissAllowingStateLoss();
                    onCancel(dialog);
                }
                return result;
            }
        });
    }

    public void onBackKeyPressed(){

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
        cancelListener=null;
        extraData=null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(cancelListener!=null){
            cancelListener.onCancel();
        }
    }

    public interface CancelListener {
        void onCancel();
    }
}
