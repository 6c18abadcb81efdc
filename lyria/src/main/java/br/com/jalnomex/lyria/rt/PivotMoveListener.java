/*
 * Declares callbacks for pivot moves, contour changes with an erasing flag, a main-window button
 * click and volume-cube refresh.
 */
package br.com.jalnomex.lyria.rt;

import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;

public interface PivotMoveListener {
    void onPivotMove(ProfileImageBox imageBox);
    void onContourChange(boolean erasing);
    void onClickInMainWindowButton(ProfileImageBox imageBox);
    void refreshVolumeCube(ProfileImageBox imageBox);
}
