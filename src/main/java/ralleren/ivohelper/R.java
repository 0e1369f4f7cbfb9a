package ralleren.ivohelper;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int custom_dialog = 2131165299;
        public static final int frame = 2131165305;
        public static final int ic_baseline_image_24 = 2131165308;
        public static final int ic_launcher_background = 2131165315;
        public static final int ic_launcher_foreground = 2131165316;
        public static final int rotate_left = 2131165365;
        public static final int staright = 2131165366;
        public static final int upload_down = 2131165371;
        public static final int upload_left = 2131165372;
        public static final int upload_right = 2131165373;
        public static final int upload_up = 2131165374;
        public static final int user_round = 2131165375;

        private drawable() {}
    }

    public static final class id {
        public static final int btnAdd = 2131230821;
        public static final int btnCancel = 2131230822;
        public static final int btnSave = 2131230823;
        public static final int container = 2131230856;
        public static final int dlg_title = 2131230889;
        public static final int et_face_name = 2131230914;
        public static final int et_prog_id = 2131230915;
        public static final int et_rider_id = 2131230916;
        public static final int graphic_overlayQRC = 2131230946;
        public static final int iv_face = 2131230971;
        public static final int progressBar = 2131231081;
        public static final int texture = 2131231190;
        public static final int tracking_overlay = 2131231202;
        public static final int user_image = 2131231216;

        private id() {}
    }

    public static final class layout {
        public static final int activity_camera = 2131427356;
        public static final int register_face_dialog = 2131427437;
        public static final int tfe_od_camera_connection_fragment_tracking = 2131427461;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;
        public static final int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class string {
        public static final int add = 2131623963;
        public static final int app_name = 2131623964;
        public static final int app_namee = 2131623965;
        public static final int cancel = 2131623969;
        public static final int enter_face_name = 2131623993;
        public static final int enter_program_id = 2131623994;
        public static final int enter_rider_id = 2131623995;
        public static final int register_face = 2131624080;
        public static final int save = 2131624081;
        public static final int tfe_od_camera_error = 2131624084;

        private string() {}
    }

    public static final class style {
        public static final int Theme_IVOHelper = 2131690009;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 2131820544;
        public static final int data_extraction_rules = 2131820545;

        private xml() {}
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int blue = 2131034146;
        public static final int blue_700 = 2131034147;
        public static final int gray_text = 2131034220;
        public static final int green = 2131034221;
        public static final int purple_200 = 2131034710;
        public static final int purple_500 = 2131034711;
        public static final int purple_700 = 2131034712;
        public static final int teal_200 = 2131034727;
        public static final int teal_700 = 2131034728;
        public static final int translucent = 2131034734;
        public static final int translucent_opacity = 2131034735;
        public static final int white = 2131034737;

        private color() {}
    }
}
