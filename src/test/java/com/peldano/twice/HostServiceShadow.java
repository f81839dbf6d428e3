package com.peldano.twice;

import android.app.IntentService;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

/**
 * Lets a service of the app stop itself as on Android; see {@link HostContextShadow}.
 */
@Implements(Service.class)
public class HostServiceShadow extends ShadowService {

    @RealObject
    private Service service;

    @Implementation
    @Override
    protected void stopSelf() {
        super.stopSelf();
        HostContextShadow.stopSelf(this.service, -1);
    }

    @Implementation
    @Override
    protected void stopSelf(final int startId) {
        super.stopSelf(startId);
        HostContextShadow.stopSelf(this.service, startId);
    }

    /**
     * The same for the app's IntentServices, whose shadow has to extend the one above.
     */
    @Implements(IntentService.class)
    public static class OfIntentService extends HostServiceShadow {
    }
}
