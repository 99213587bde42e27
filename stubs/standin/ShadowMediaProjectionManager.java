/*
 * Stand-in for the device's screen-capture grant, which Robolectric 4.18.1 does not shadow: the
 * consent result that the system's dialog returns gives a MediaProjection whose system side allows
 * audio capture. A result that is not RESULT_OK, or has no data, gives none, as on a device.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
  @Implementation
  protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
    if (resultCode != Activity.RESULT_OK || resultData == null) return null;
    IMediaProjection system = (IMediaProjection) Proxy.newProxyInstance(
      IMediaProjection.class.getClassLoader(), new Class<?>[] { IMediaProjection.class },
      (proxy, method, args) -> {
        switch (method.getName()) {
          case "canProjectAudio": case "isValid": return true;
          case "asBinder": return new Binder();
          default: return method.getReturnType() == int.class ? 0 : null;
        }
      });
    return new MediaProjection(RuntimeEnvironment.getApplication(), system);
  }
}
