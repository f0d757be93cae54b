/*
 * Event describing a user action in an EMV flow, built with the action and then optionally given a
 * directive, parameters and a progress dialog through chained setters that return the same
 * instance.
 */
package com.fenvevo.merchant.events;

import android.app.Dialog;

import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

public class EmvUserActionEvent {

    private UserAction mUserAction;
    private Directive mDirective;
    private Params mParams;
    private Dialog mProgressDialog;

    public EmvUserActionEvent(UserAction userAction) {
        mUserAction = userAction;
    }

    public EmvUserActionEvent setDirective(Directive directive) {
        mDirective = directive;
        return this;
    }

    public EmvUserActionEvent setParams(Params params) {
        mParams = params;
        return this;
    }

    public EmvUserActionEvent setProgressDialog(Dialog progressDialog) {
        mProgressDialog = progressDialog;
        return this;
    }

    public UserAction getUserAction() {
        return mUserAction;
    }

    public Directive getDirective() {
        return mDirective;
    }

    public Params getParams() {
        return mParams;
    }

    public Dialog getProgressDialog() {
        return mProgressDialog;
    }

    /**
     * Kinds of user input the event can carry; the constructor sets one, and the other fields stay
     * null unless their setters are called.
     */
    public enum UserAction {
        CANCEL,
        SELECTION,
        SIGNATURE
    }
}
