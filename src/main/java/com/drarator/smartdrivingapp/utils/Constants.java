/*
 * Holds fixed constants in nested classes: API_CD has a base URL, endpoint names and authorization
 * header strings, API has endpoint paths, BT is empty and ELM numbers protocols. Nothing here is
 * computed; every value is a compile-time constant that callers read directly.
 */
package com.drarator.smartdrivingapp.utils;

/**
 * Simple constants list
 */
public class Constants {

    /**
     * Endpoint names here carry no slashes, and the header pair is the key and value of an HTTP
     * Authorization header.
     */
    public class API_CD{
        public static final String BASE_URL = "http://www.dashboard-api.example/api/";

        public static final String WIDGETS_LIST = "widgets";
        public static final String DASHBOARDS_LIST = "dashboards";
        public static final String WIDGET_DATA = "data";
        public static final String LOGIN = "auth";

        public static final String HEADER_AUTH = "Authorization";
        public static final String HEADER_AUTH_VALUE = "Basic <AUTH_CREDENTIALS>";
    }

    /**
     * Paths containing %s expect one argument filled in with String.format before use; the others
     * end in a slash or take none.
     */
    public class API{
        public static final String REGISTER = "account/prof/register";
        public static final String REGISTER_FB = "account/prof/facebookAuth";
        public static final String LOGIN = "account/prof/login/";
        public static final String GET_PROFILE_INFO = "account/prof/getProfileInfo/%s";

        public static final String SEARCH_FRIENDS = "user/getUsersBySearch/";
        public static final String ADD_FRIENDS = "account/friend/addFriend/%s";
        public static final String DELETE_FRIEND = "account/friend/deleteFriend/%s";
        public static final String GET_FRIENDS = "account/friend/getFriendList/";

        public static final String SEND_MESSAGES = "account/message/sendMessage/";
        public static final String GET_INBOX_MESSAGES = "account/message/getInboxMessages/";
        public static final String SET_READ_MESSAGES = "account/message/setReadMessages/%s";
        public static final String DELETE_HISTORY = "account/message/deleteHistory/%s";
        public static final String GET_MESSAGES_BY_USER = "account/message/getMessagesByUser/%s";
    }

    public class BT{
    }

    /**
     * Protocol choices are numbered without gaps from PROTOCOL_AUTO as 0 up to PROTOCOL_SAE_J1939
     * as 10.
     */
    public class ELM{
        public static final int PROTOCOL_AUTO = 0;
        public static final int PROTOCOL_SAE_J1850PWM = 1;
        public static final int PROTOCOL_SAE_J1850VPW = 2;
        public static final int PROTOCOL_ISO_9141 = 3;
        public static final int PROTOCOL_ISO_14230_5BAUD = 4;
        public static final int PROTOCOL_ISO_14230_FAST = 5;
        public static final int PROTOCOL_ISO_15765_11BIT_500BAUD = 6;
        public static final int PROTOCOL_ISO_15765_29BIT_500BAUD = 7;
        public static final int PROTOCOL_ISO_15765_11BIT_250BAUD = 8;
        public static final int PROTOCOL_ISO_15765_29BIT_250BAUD = 9;
        public static final int PROTOCOL_SAE_J1939 = 10;
    }

}
