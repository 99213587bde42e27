/*
 * Wraps a VideoCaptureService and an opcode as a Runnable, so one class can schedule any of the
 * service's static actions. These range from socket connect, heartbeat and timeout checks to the
 * overlay's font size, collapse and stop controls. run() only switches on the opcode and calls the
 * matching static method with the stored service.
 */
package cn.zenbemex.yueshenghuo.local;

public final class VideoCaptureDispatch implements Runnable {
    public final int opcode;
    public final VideoCaptureService service;
    /**
     * The argument order here is the reverse of the field order; callers pass the service first
     * and the opcode second.
     */
    public VideoCaptureDispatch(VideoCaptureService service, int opcode) { this.opcode = opcode; this.service = service; }
    @Override public final void run() {
        switch (opcode) {
            case 0: VideoCaptureService.publishNow(service); return;
            case 1: VideoCaptureService.runCaptureLoop(service); return;
            case 2: VideoCaptureService.checkConnectTimeout(service); return;
            case 3: VideoCaptureService.checkRunningState(service); return;
            case 4: VideoCaptureService.connectSocket(service); return;
            case 5: VideoCaptureService.sendHeartbeat(service); return;
            case 6: VideoCaptureService.releaseResources(service); return;
            case 7: VideoCaptureService.releaseNetworkResources(service); return;
            case 8: VideoCaptureService.decreaseFontSize(service); return;
            case 9: VideoCaptureService.increaseFontSize(service); return;
            case 10: VideoCaptureService.toggleCollapsed(service); return;
            case 11: VideoCaptureService.stopFromOverlay(service); return;
            // Opcode 12 and any value outside 0 to 11 fall through to publishing the state.
            default: VideoCaptureService.publishState(service); return;
        }
    }
}
