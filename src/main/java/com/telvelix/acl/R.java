package com.telvelix.acl;

public final class R {
    public static final class xml {
        public static final int telvelix_authneticator = 2131689473;
    }

    public static final class string {
        public static final int a_permission_is_needed = 2131492871;

        public static final int app_name = 2131492917;
        public static final int account_name = 2131492906;
        public static final int app_info_permissions = 2131492914;
        public static final int telvelix_free = 2131492970;
        public static final int period_monthly = 2131493032;
        public static final int period_none = 2131493033;
        public static final int period_quarterly = 2131493034;
        public static final int period_semi_annual = 2131493035;
        public static final int period_annual = 2131493029;
        public static final int period_biennial = 2131493030;
        public static final int period_free_trial = 2131493031;
        /*
        ** PERMISSION NAMES
         */
        public static final int permission_camera_name = 2131493037;
        public static final int permission_contacts_name = 2131493038;
        public static final int permission_location_name = 2131493039;
        public static final int permission_microphone_name = 2131493040;
        public static final int permission_phone_name = 2131493041;
        public static final int permission_sms_name = 2131493042;
        public static final int permission_storage_name = 2131493043;
    }

    public static final class style {
        public static final int AppTheme = 2131558412;
    }

    public static final class raw {
        public static final int custom = 2131427328;
    }

    public static final class drawable {
        public static final int ic_launcher = 2131099801;
    }
}
