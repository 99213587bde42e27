/*
 * Stand-in for the host's WebView provider, which Robolectric lacks: ServiceWorkerController.getInstance
 * throws there, and Capacitor's Bridge calls it to route service-worker requests. This returns a
 * controller with no service workers, so the client it is given is never called.
 */
package standin;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static final Controller INSTANCE = new Controller();

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return INSTANCE;
  }

  static final class Controller extends ServiceWorkerController {
    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) { }
  }
}
