/*
 * Holds the intent action string used to announce that comments were updated.
 */
package com.obrilia.message;

public class Actions {

    public static final String ACTION_COMMENT_UPDATE = "com.obrilia.app.action.comment_update";

}
