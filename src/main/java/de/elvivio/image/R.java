package de.elvivio.image;

public final class R {

    public static final class string {
        public static final int app_name = 2131034180;
    }

    public static final class id {
        public static final int ImageViewLoader_url = 2131427328;

    }

}
