package com.zhihu.matisse.engine.impl;

/**
 * Replacement for the picker library's image engine: Android's own picker draws its thumbnails, so
 * there is nothing to load here.
 */
public class GlideEngine {
}
