package cz.welrario.pos.customerDisplay.player;

/**
 * The media player behind IMPlayer. Only a field type so far: no screen creates one.
 */
public abstract class MPlayer implements IMPlayer {
}
