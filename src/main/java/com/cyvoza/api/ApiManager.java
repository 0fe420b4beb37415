package com.cyvoza.api;

import com.cyvoza.MainApp;

/**
 * The application's side of the beacon API, made once by MainApp. Its callback is
 * {@link ApiManager$1}.
 */
public final class ApiManager {
    public ApiManager(MainApp app) {
    }
}
