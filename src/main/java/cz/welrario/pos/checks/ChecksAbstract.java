package cz.welrario.pos.checks;

import androidx.fragment.app.Fragment;

/**
 * Třída předků fragmentů, výpis zpráv / hlášek na standardní výstup
 */
abstract class ChecksAbstract extends Fragment {

    /**
     * Uses print rather than println, so consecutive messages run together on one line.
     */
    public void printMessage(String message){
        System.out.print(message);
    }

}
