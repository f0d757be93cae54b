package cz.welrario.pos;

import androidx.fragment.app.Fragment;

/**
 * A base abstract class for item related fragments
 */

public abstract class BaseItemFragment extends Fragment{
}
