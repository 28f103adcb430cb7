package io.kam.app.editor;

/**
 * One part placed on the photo.
 */
public class CATexture {
}
