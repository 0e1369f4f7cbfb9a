package ralleren.ivohelper.mask;

import android.content.Context;

/**
 * The mask detection model of an activity.
 */
public class MaskDetectionModel {
    public MaskDetectionModel(Context context) {
    }
}
