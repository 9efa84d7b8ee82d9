package com.quavilio.app.sdk;

/** The app's optional notifier, handed to the SDK. */
public interface IAppNotifier {}
