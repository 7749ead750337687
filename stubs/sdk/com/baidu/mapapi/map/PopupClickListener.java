package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu Map SDK's PopupClickListener, written from the project's calls only.
 */
public interface PopupClickListener {

    void onClickedPopup(int index);
}
