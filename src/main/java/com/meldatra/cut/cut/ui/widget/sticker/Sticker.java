package com.meldatra.cut.cut.ui.widget.sticker;

/**
 * An image placed over a video; ChangeCoverActivity keys its chosen images by it.
 */
public class Sticker {
}
