/*
 * Collects the server API method names in an enum whose constants each wrap one string, plus a
 * small enum of one-letter codes. Each method entry ends in a question mark. getMethodString
 * returns that string unchanged, and getMethodStringRetrofit strips the mark for call sites that
 * pass the name together with a separate parameter map, as AboutTextDialogFragment does. The web
 * page entries hold complete page addresses with their own query instead of method names.
 */
package de.seltato.meinchatportal.constants;

/**
 * Declared final so it cannot be subclassed; it only serves as a namespace for the two enums.
 */
public final class RequestConstants {

    /**
     *
     * USER
     *
     */
    public enum RequestMethods {
        /**
         * Each string is a dotted server method name, made of an area, an optional sub-area and an
         * action, followed by a trailing question mark; for example, getMethodStringRetrofit turns
         * this one into app.user.create.
         */
        USER_CREATE("app.user.create?"),
        USER_VALIDATE_MSISDN("app.user.validateMsisdn?"),
        USER_VALIDATE_TAN("app.user.validateTan?"),
        USER_VALIDATE_NICKNAME("app.user.validateNickname?"),
        USER_READ("app.user.read?"),
        USER_DELETE("app.user.delete?"),
        USER_LOGIN("app.user.login?"),
        USER_LOGOUT("app.user.logout?"),
        USER_CHECK_MSISDN("app.user.checkMsisdn?"),
        USER_CHANGE_MSISDN("app.user.changeMsisdn?"),
        USER_CHANGE_NICKNAME("app.user.changeNickname?"),
        USER_CHANGE_EMAIL("app.user.changeEmail?"),
        USER_CHANGE_PRIVATE_CHAT_STATUS("app.user.changePrivatechatStatus?"),
        USER_CHANGE_PASSOWRD("app.user.changePassword?"),
        USER_SEND_NEW_PASSWORD("app.user.sendNewPassword?"),
        USER_GET_BALANCE("app.user.getBalance?"),
        USER_GET_PROFILE("app.user.getProfile?"),
        USER_SEND_VERIFICATION_MAIL("app.user.sendVerificationMail?"),
        USER_CHECK_STATUS("app.user.checkStatus?"),
        /**
         * Constant names do not always mirror the method string: this one calls getNicknames, so
         * go by the string when matching a server method.
         */
        USER_NICKNAMES("app.user.getNicknames?"),

        /**
         *
         * FAVORITES
         *
         */
        FAVORITES_CREATE("app.favorite.create?"),
        FAVORITES_DELETE("app.favorite.delete?"),
        FAVORITES_CHECK("app.favorite.check?"),
        FAVORITES_GET_FAVORITES("app.favorite.getFavorites?"),

        /**
         *
         * VISITORS
         *
         */
        VISITOR_GET_VISITORS("app.visitor.getVisitors?"),


        /**
         *
         * CHAT
         *
         */
        CHAT_PAGE_READ("app.chat.page.read?"),
        CHAT_PAGE_GET_CHAT_PAGES("app.chat.page.getChatPages?"),
        CHAT_MESSAGE_CREATE("app.chat.message.create?"),
        CHAT_MESSAGE_GET_CHAT_MESSAGES("app.chat.message.getChatMessages?"),


        /**
         *
         * PROFILE
         *
         */
        PROFILE_GET_PICTURE("app.profile.getPicture?"),
        PROFILE_UPLOAD_PICTURE("app.profile.uploadPicture?"),
        PROFILE_DELETE_PICTURE("app.profile.deletePicture?"),
        PROFILE_GET_ABOUT_TEXT("app.profile.getAboutText?"),
        PROFILE_UPDATE("app.profile.update?"),
        PROFILE_UPDATE_ABOUT_TEXT("app.profile.updateAboutText?"),
        PROFILE_DELETE_ABOUT_TEXT("app.profile.deleteAboutText?"),

        /**
         *
         * PRESENTS
         *
         */

        USER_PRESENT_CREATE("app.user.present.create?"),
        /**
         * Presents a user sent or received live under app.user.present, apart from PRESENT_GET,
         * which lists available presents under app.present.
         */
        USER_PRESENT_DELETE("app.user.present.delete?"),
        USER_PRESENT_GET_PRESENT_RECEIVED("app.user.present.getPresentsReceived?"),

        /**
         *
         * BLOCKS
         *
         */
        BLOCK_CREATE("app.block.create?"),
        BLOCK_DELETE("app.block.delete?"),
        BLOCK_CHECK("app.block.check?"),
        BLOCK_GET_BLOCKS("app.block.getBlocks?"),

        /**
         *
         * PROFILE SEARCH
         *
         */
        PROFILE_SEARCH_READ("app.profile.search.read?"),
        PROFILE_SEARCH_UPDATE("app.profile.search.update?"),

        /**
         *
         * GALLERY PICTURE
         *
         */
        GALLERY_PICTURE_GET("app.gallery.picture.getPictures?"),
        GALLERY_PICTURE_UPLOAD("app.gallery.picture.uploadPicture?"),
        GALLERY_PICTURE_DELETE("app.gallery.picture.deletePicture?"),

        /**
         *
         * PRESENT
         *
         */
        PRESENT_GET("app.present.getPresents?"),

        /**
         *
         * PRIVATE MESSAGE
         *
         */
        PRIVATE_MESSAGE_START_CHAT("app.private.message.startChat?"),
        PRIVATE_MESSAGE_GET_THREADS("app.private.message.getThreads?"),
        PRIVATE_MESSAGE_GET_MESSAGES("app.private.message.getMessages?"),
        PRIVATE_MESSAGE_CLOSE_THREAD("app.private.message.closeThread?"),
        PRIVATE_MESSAGE_WRITE("app.private.message.writeMessage?"),

        /**
         *
         * NEWS FEED
         *
         */
        NEWS_GET_FEED("app.news.getFeed?"),
        NEWS_DELETE("app.news.delete?"),
        NEWS_WINK("app.news.winkUser?"),

        NEWS_UNREAD_COUNT("app.news.getCountUnreadNews?"),


        /**
         *
         * PAYMENT / TRANSACTIONEN
         *
         */
        PAYMENT_READ("app.payment.package.read?"),
        PAYMENT_GET_PAYMENT_PACKAGES("app.payment.package.getPaymentPackages?"),
        PAYMENT_GET_FLATRATE_PACKAGES("app.payment.package.getFlatratePackages?"),
        /**
         * Not every payment entry sits under app.payment: flatrate status and ticket upgrade use
         * app.flatrate, and the price list uses app.system.flatMapping.
         */
        PAYMENT_GET_FLATRATE_STATUS("app.flatrate.status?"),
        PAYMENT_GET_PRICE_LIST("app.system.flatMapping?"),
        PAYMENT_TRANSACTION_CREATE("app.payment.transaction.create?"),
        PAYMENT_TRANSACTION_TICKET_UPGRADE("app.flatrate.upgradeTicket?"),
        PAYMENT_TRANSACTION_VERIFY_SUBSCRIPTIONS("app.payment.transaction.verifySubscription?"),

        TRANSACTION_GET("app.transaction.getTransactions?"),

        /**
         *
         * SEARCH
         *
         */
        SEARCH_GET_USERS("app.search.getUsers?"),


        /**
         *
         * LOCATION
         *
         */

        LOCATION_GET_COUNT("app.location.getMapCount?"),
        LOCATION_GET_MAP("app.location.getMap?"),
        LOCATION_GET_FIXED_COUNT("app.location.getFixedMapCount?"),
        LOCATION_GET_CITITES("app.location.getCities?"),

        /**
         * Although grouped with location, these two entries call methods in the app.user area.
         */
        LOCATION_ACTIVATE_LBS("app.user.setLbsActivated?"),
        LOCATION_SET_LOCATION("app.user.setLocation?"),

        /**
         *
         * WEB PAGES
         *
         */
        WEB_CHAT_RULES("http://www.webapp.example/seiten/rules.html?layout=app.webview"),
        /**
         * These are whole page addresses carrying a layout query rather than API method names, so
         * getMethodString yields the page to load as it is.
         */
        WEB_HELP("http://www.webapp.example/seiten/help.html?layout=app.webview"),
        WEB_PRICE_LIST("http://www.webapp.example/seiten/preisliste.html?layout=app.webview"),
        WEB_AGB("http://www.webapp.example/seiten/agb.html?layout=app.webview"),
        WEB_DATENSCHUTZ("http://www.webapp.example/seiten/datenschutz.html?layout=app.webview"),
        WEB_IMPRESSUM("http://www.webapp.example/seiten/impressum.html?layout=app.webview"),

        /**
         *
         * PUSH NOTIFICATION
         *
         */
        PUSH_REGISTER_DEVICE("app.push.notification.registerDevice?"),
        PUSH_SETTINGS_SET("app.push.notification.setSettings?"),
        PUSH_SETTINGS_GET("app.push.notification.getSettings?"),


        /**
         *
         * MISCELLANEOUS
         *
         */


        SYSTEM_VERSION("app.system.version?");

        /**
         * Set once per constant by the enum constructor and never changed afterwards.
         */
        private final String mMethod;
        RequestMethods(String method){ mMethod = method; }
        /**
         * Returned with its trailing question mark kept.
         */
        public String getMethodString(){ return mMethod; }
        /**
         * String.replace removes every literal question mark, not a regex match; "app.user.read?"
         * becomes "app.user.read".
         */
        public String getMethodStringRetrofit(){ return mMethod.replace("?", ""); }
    };



    /**
     * Compared by constant name through toString, so Sex.u.toString() is "u"; VisitorAdapter
     * checks visitor sex strings against u and w.
     */
    public enum Sex {m, w, b, u};
}
