/*
 * Stand-in for the Pushy SDK's exception (me.pushy.sdk.util.exceptions.PushyException), declared by the
 * stand-in Pushy.register; written from its caller, pushy.RegisterForPushNotificationsAsync.
 */
package me.pushy.sdk.util.exceptions;

public class PushyException extends Exception {
}
