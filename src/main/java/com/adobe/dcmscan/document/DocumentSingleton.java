package com.adobe.dcmscan.document;

/**
 * This is a singleton class to hold the current Document shared between activities.
 */
public class DocumentSingleton {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static DocumentSingleton ourInstance = new DocumentSingleton();

    public static DocumentSingleton getInstance() {
        return ourInstance;
    }

    private DocumentSingleton() { }

    /**
     * Null until some caller assigns it.
     */
    public Document document;
}
