/*
 * Maps each signature API value to a relative endpoint path; the get, put and delete profile
 * values share one path, and the image and transient-document values each have their own.
 */
package com.adobe.libs.esignservices.signature;

public class ESSignatureAPI {

    public static String getApiUriEndpoint(ESIGN_SIGNATURE_API apiName) {
        String uriEndPoints = "";
        // A null apiName throws NullPointerException here, because a switch on an enum
        // dereferences it.
        switch (apiName) {
            case GET_PROFILE_SIGNATURE:
            case PUT_PROFILE_SIGNATURE:
            case DELETE_PROFILE_SIGNATURE:
                uriEndPoints = "/users/me/signatures/profile";
                break;
            case GET_IMAGE_SIGNATURE:
                uriEndPoints = "/users/me/signatures/profile/image";
                break;
            case POST_TRANSIENT_DOCUMENT:
                uriEndPoints = "/transientDocuments";
                break;
        }
        return uriEndPoints;
    }

    public enum ESIGN_SIGNATURE_API {
        GET_PROFILE_SIGNATURE, GET_IMAGE_SIGNATURE, PUT_PROFILE_SIGNATURE, POST_TRANSIENT_DOCUMENT, DELETE_PROFILE_SIGNATURE
    }

}
