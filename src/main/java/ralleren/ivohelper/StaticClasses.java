package ralleren.ivohelper;

//This class will define how API's can be called here
public class StaticClasses {

    //Base URL, all relative path will be appended in this string; the system property sdhs.api.url sets it
    private static String SDHS_API_URL = System.getProperty("sdhs.api.url", "https://service.staging.example/api");

    public static class APIs {

        public static final int  POST_HANDSHAKE = 0;

        public static final int POST_REGISTER = 1;

        public static final int REGISTER_RIDER_FACE_IMAGE = 2;


        public static final int GETCUSTOMERRIDES = 12;

        public static final int ERROR = -1;
        public static final int CONNECTION_TIMEOUT = 43;

        //This function will provide path using api constants defined above
        public static String GetURIFor (int apiCalled) {

            //If Base URL not set properly
            if (!SDHS_API_URL.startsWith("http")) {
                SDHS_API_URL = "https://" + SDHS_API_URL;
            }

            if (!SDHS_API_URL.endsWith("/api")){
                SDHS_API_URL += "/api";
            }

            // Codes without a case, such as GETCUSTOMERRIDES, return the bare base ending in
            // "/api".
            switch (apiCalled) {



                case POST_HANDSHAKE:                  return SDHS_API_URL + "/Common/SDHandshake/";
                case POST_REGISTER:                   return SDHS_API_URL + "/Common/SDRegister/";
                case REGISTER_RIDER_FACE_IMAGE:      return SDHS_API_URL + "/Account/RegisterRiderFaceImage";

                default:                              return SDHS_API_URL;
            }
        }

        //This function will get the API called from it's response string
        public static int GetApiCalled(String ResponseName) {

            // Matching ignores case. Any unmatched name returns ERROR (-1), and a null name throws
            // NullPointerException.
            if (ResponseName.equalsIgnoreCase("SDHandshakeResponse"))

            { return POST_HANDSHAKE; } else if (ResponseName.equalsIgnoreCase("SDRegisterResponse"))

            { return POST_REGISTER; } else if (ResponseName.equalsIgnoreCase("RegisterRiderFaceImageResponse"))

            { return REGISTER_RIDER_FACE_IMAGE; } else {
            return ERROR;
        }
        }

        //returns API name for an API called api
        public static String getApiName(int apiCalled){
            switch (apiCalled) {
                case POST_HANDSHAKE:             return "SDHandshake";
                case POST_REGISTER:              return "SDRegister";
                case REGISTER_RIDER_FACE_IMAGE: return "RegisterRiderFaceImage";
                default:                         return "http://";
            }
        }

    }

    public static class ResponseCode {

        //Corresponding way from server to show responses
        public static final int SUCCESS =                   1;
        public static final int FAILURE =                   -1;
        public static final int EXCEPTION =                 -2;
        public static final int MISSINGPARAMETERS =         -3;
        public static final int NORECORDFOUND =             -4;
        public static final int REGISTRATIONREQUIRED =      -5;
        public static final int ACTIVATIONREQUIRED =        -6;


    }

    public static class RequestCode {

        public static final int SQUARE_CHARGE_REQUEST_CODE = 101;
    }
}
