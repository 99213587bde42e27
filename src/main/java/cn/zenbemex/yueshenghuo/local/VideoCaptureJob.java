/*
 * Carries a translation key and a JSON payload to VideoCaptureService as a Runnable. The
 * constructor used decides whether run() applies a finished translation or requests a new one.
 */
package cn.zenbemex.yueshenghuo.local;

import org.json.JSONObject;

public final class VideoCaptureJob implements Runnable {
    public final int opcode;
    public final VideoCaptureService service;
    public final JSONObject payload;
    public final String key;

    public VideoCaptureJob(VideoCaptureService service, JSONObject payload, String key) { this.opcode = 0; this.service = service; this.payload = payload; this.key = key; }
    /**
     * Takes the same argument types as the constructor above, only swapped in order. The order
     * alone selects opcode 1, so swapping arguments at a call site silently changes the action.
     */
    public VideoCaptureJob(VideoCaptureService service, String key, JSONObject payload) { this.opcode = 1; this.service = service; this.key = key; this.payload = payload; }

    @Override public final void run() {
        if (opcode == 0) {
            VideoCaptureService.applyTranslation(service, key, payload);
            return;
        }
        VideoCaptureService.requestTranslation(service, key, payload);
    }
}
