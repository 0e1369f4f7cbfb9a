/*
 * Holds typed references to the views of the camera layout. inflate builds the layout without a
 * parent and passes it to bind, which looks up each view by id once. The root must be a
 * FrameLayout, or the cast in bind throws ClassCastException.
 */
package ralleren.ivohelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ralleren.ivohelper.GraphicOverlay;
import ralleren.ivohelper.R;

/**
 * View binding for res/layout/activity_camera.xml, written in the form that Android's Gradle
 * plugin generates.
 */
public final class ActivityCameraBinding {
    private final FrameLayout rootView;
    public final Button btnAdd;
    public final GraphicOverlay graphicOverlayQRC;
    public final ImageView userImage;

    private ActivityCameraBinding(FrameLayout rootView, Button btnAdd, GraphicOverlay graphicOverlayQRC, ImageView userImage) {
        this.rootView = rootView;
        this.btnAdd = btnAdd;
        this.graphicOverlayQRC = graphicOverlayQRC;
        this.userImage = userImage;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityCameraBinding inflate(LayoutInflater inflater) {
        // With a null parent and attach set to false, the caller places getRoot() itself.
        return bind(inflater.inflate(R.layout.activity_camera, null, false));
    }

    public static ActivityCameraBinding bind(View rootView) {
        return new ActivityCameraBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.btnAdd),
                rootView.findViewById(R.id.graphic_overlayQRC),
                rootView.findViewById(R.id.user_image));
    }
}
