/*
 * Packs one of three deferred actions into a Runnable, where opcode picks the action and decides
 * which type the stored target is cast to.
 */
package cn.zenbemex.yueshenghuo.local;

public final class DeferredRunnable implements Runnable {
    public final int opcode;
    public final Object target;

    public DeferredRunnable(int opcode, Object target) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override public final void run() {
        switch (opcode) {
            case 0: ((VideoCaptureService) target).startCapture(); return;
            case 1: ((AndroidSpeechPlugin) target).load(); return;
            // Any opcode other than 0 or 1 lands here, so target must then be a WechatPlugin or
            // the cast throws.
            default: WechatPlugin.abandonLogin((WechatPlugin) target); return;
        }
    }
}
