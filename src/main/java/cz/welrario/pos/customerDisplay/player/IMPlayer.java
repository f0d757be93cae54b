/*
 * Player contract: setSource takes a URL and a raw int, setDisplay attaches an IMDisplay, and
 * play, pause and the lifecycle methods drive playback.
 */
package cz.welrario.pos.customerDisplay.player;

public interface IMPlayer {

    void setSource(String url, int raw) throws MPlayerException;

    void setDisplay(IMDisplay display);

    void play() throws MPlayerException;

    void pause();

    void onResume();

    void onPause();

    void onDestroy();

}
