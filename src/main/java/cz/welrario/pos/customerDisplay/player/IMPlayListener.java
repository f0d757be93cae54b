/*
 * Callbacks for start, completion, resume and pause, each given the IMPlayer involved.
 */
package cz.welrario.pos.customerDisplay.player;

public interface IMPlayListener {

    void onStart(IMPlayer m);

    void onComplete(IMPlayer m);

    void onResume(IMPlayer m);

    void onPause(IMPlayer m);
}
