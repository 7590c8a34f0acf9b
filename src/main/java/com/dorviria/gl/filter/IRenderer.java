package com.dorviria.gl.filter;

import com.dorviria.KeepInterface;

/**
 * Callbacks follow the surface lifecycle: create, sizeChanged, draw once per frame, destroy.
 */
@KeepInterface
public interface IRenderer {

    /**
     * on surface create
     */
    void create();

    /**
     * on surface size changed
     */
    void sizeChanged(int viewWidth, int viewHeight);

    /**
     * on draw frame
     * @param textureId texture id
     */
    void draw(int textureId);

    /**
     * on surface destroy
     */
    void destroy();
}
