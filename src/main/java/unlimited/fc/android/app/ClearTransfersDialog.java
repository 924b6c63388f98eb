/*
 * Shows a list of clear choices and passes the position tapped to a listener that the host sets;
 * the dialog clears nothing itself.
 */
package unlimited.fc.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks which transfers to clear. The choices, in order: queued, history, errors, cancelled,
 * successes.
 */
public class ClearTransfersDialog extends DialogFragment {

    public interface ClearTransfersDialogListener {
        void onClearTransfers(int which);
    }

    /**
     * A plain field set through setClearTransfersDialogListener and not saved with the fragment,
     * so it has to be set before a choice is tapped.
     */
    private ClearTransfersDialogListener mListener;

    public void setClearTransfersDialogListener(ClearTransfersDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.clear_dialog_title)
                .setItems(R.array.clear_transfers_choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the item's position in the choices array, 0 for queued through
                        // 4 for successes.
                        mListener.onClearTransfers(which);
                    }
                })
                .create();
    }
}
