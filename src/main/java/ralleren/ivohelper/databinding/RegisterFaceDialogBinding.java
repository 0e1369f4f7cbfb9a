/*
 * Holds typed references to the views of the face registration dialog layout: two buttons, the
 * text fields etFaceName, etProgId and etRiderId, and the image view ivFace. inflate builds the
 * layout without a parent and passes it to bind, which finds each view by id once. The root must
 * be a LinearLayout, or the cast in bind throws ClassCastException.
 */
package ralleren.ivohelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ralleren.ivohelper.R;

/**
 * View binding for res/layout/register_face_dialog.xml, written in the form that Android's Gradle
 * plugin generates.
 */
public final class RegisterFaceDialogBinding {
    private final LinearLayout rootView;
    public final Button btnCancel;
    public final Button btnSave;
    public final EditText etFaceName;
    public final EditText etProgId;
    public final EditText etRiderId;
    public final ImageView ivFace;

    private RegisterFaceDialogBinding(LinearLayout rootView, Button btnCancel, Button btnSave, EditText etFaceName,
                                      EditText etProgId, EditText etRiderId, ImageView ivFace) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnSave = btnSave;
        this.etFaceName = etFaceName;
        this.etProgId = etProgId;
        this.etRiderId = etRiderId;
        this.ivFace = ivFace;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static RegisterFaceDialogBinding inflate(LayoutInflater inflater) {
        // Not attached to any parent; the caller places getRoot() itself.
        return bind(inflater.inflate(R.layout.register_face_dialog, null, false));
    }

    public static RegisterFaceDialogBinding bind(View rootView) {
        return new RegisterFaceDialogBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.btnCancel),
                rootView.findViewById(R.id.btnSave),
                rootView.findViewById(R.id.et_face_name),
                rootView.findViewById(R.id.et_prog_id),
                rootView.findViewById(R.id.et_rider_id),
                rootView.findViewById(R.id.iv_face));
    }
}
