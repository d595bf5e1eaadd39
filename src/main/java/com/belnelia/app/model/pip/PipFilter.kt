/*
 * Draws a second video source as a styled picture-in-picture box over each frame of the main video
 * filter chain. initGlFilter must run first on the GL thread: it compiles the shader, looks up its
 * attribute and uniform locations, and wraps one external OES texture in a SurfaceTexture and
 * Surface. It then hands that Surface to the caller on the main thread so a producer can write
 * into it. Each drawFilter call latches the newest PiP frame if one arrived and turns the volatile
 * style fields into pixel-space uniforms. The fragment shader then composites shadow, glow, border
 * and the cropped, mirrored, rotated PiP image.
 */
package com.belnelia.app.model.pip

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.utils.gl.GlUtil
import kotlin.math.min

/**
 * GL Picture-in-Picture katmanı: ikinci görüntü küçük bir [SurfaceTexture] üzerinden alınır ve
 * ana karenin üstünde PiP dikdörtgeninin içine çizilir.
 *
 * [onSurface] GL başlatıldığında ana iş parçacığında bir kez çağrılır; ardından her karede ana doku
 * ile PiP dokusu birleştirilip çıkışa yazılır.
 */
class PipFilter(
    private val onSurface: (Surface, SurfaceTexture) -> Unit,
) : BaseFilterRender() {

    /** PiP kutusunun biçimi: boyut, konum, şekil, köşe, kenar rengi, parıltı, opaklık, gölge, aynalama. */
    @Volatile var style: PipStyle = PipStyle()

    /** PiP kaynağının en-boy oranı (genişlik/yükseklik). */
    @Volatile var srcAspect: Float = 4f / 3f

    /** false iken yalnız ana görüntü çizilir. */
    @Volatile var visible = false

    /** Dönüş açısı (derece); doku GPU'da döndürülür. */
    @Volatile var rotation = 0

    /** Yeni PiP karesi geldi mi — updateTexImage yalnız o zaman çağrılır. */
    @Volatile private var frame = false
    /**
     * Created in initGlFilter and released and nulled in release, so the `st?.` calls in
     * drawFilter do nothing afterwards.
     */
    private var st: SurfaceTexture? = null
    private var surface: Surface? = null

    /**
     * Stays -1 until initGlFilter links the program; every location below is also -1 until then.
     */
    private var program = -1
    private var aPos = -1; private var aTex = -1
    private var uMVP = -1; private var uST = -1; private var uMain = -1
    private var uPip = -1; private var uPipST = -1; private var uRes = -1; private var uRect = -1
    private var uRadius = -1; private var uBorder = -1; private var uColor = -1; private var uGlow = -1
    private var uOpacity = -1; private var uShadow = -1; private var uMirror = -1; private var uOn = -1
    /** Dönüş açısı (derece). */
    private var uRot = -1
    /** PiP dokusu en-boy oranı vs dikdörtgen oranı — center-crop için doku koordinatlarını daraltır. */
    private var uCrop = -1
    /**
     * Holds the one external OES texture name that the SurfaceTexture streams into.
     */
    private val pipTex = IntArray(1)
    /**
     * Starts as identity, so any sampling before the first PiP frame uses plain 0..1 coordinates.
     */
    private val pipST = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    override fun initGlFilter(context: Context) {
        program = GlUtil.createProgram(VERTEX, FRAGMENT)
        aPos = GLES20.glGetAttribLocation(program, "aPosition")
        aTex = GLES20.glGetAttribLocation(program, "aTextureCoord")
        uMVP = GLES20.glGetUniformLocation(program, "uMVPMatrix")
        uST = GLES20.glGetUniformLocation(program, "uSTMatrix")
        uMain = GLES20.glGetUniformLocation(program, "uSampler")
        uPip = GLES20.glGetUniformLocation(program, "uPip")
        uPipST = GLES20.glGetUniformLocation(program, "uPipST")
        uRes = GLES20.glGetUniformLocation(program, "uRes")
        uRect = GLES20.glGetUniformLocation(program, "uRect")
        uRadius = GLES20.glGetUniformLocation(program, "uRadius")
        uBorder = GLES20.glGetUniformLocation(program, "uBorder")
        uColor = GLES20.glGetUniformLocation(program, "uColor")
        uGlow = GLES20.glGetUniformLocation(program, "uGlow")
        uOpacity = GLES20.glGetUniformLocation(program, "uOpacity")
        uShadow = GLES20.glGetUniformLocation(program, "uShadow")
        uMirror = GLES20.glGetUniformLocation(program, "uMirror")
        uOn = GLES20.glGetUniformLocation(program, "uOn")
        uRot = GLES20.glGetUniformLocation(program, "uRot")
        uCrop = GLES20.glGetUniformLocation(program, "uCrop")
        GlUtil.createExternalTextures(1, pipTex, 0)
        // The listener only raises the flag, because updateTexImage must run on the GL thread that
        // owns the context, and drawFilter does that.
        val t = SurfaceTexture(pipTex[0]).also { it.setOnFrameAvailableListener { frame = true } }
        val s = Surface(t)
        st = t; surface = s
        // initGlFilter runs on the GL thread, so the callback is posted to the main looper; it
        // receives both the Surface a producer draws into and its SurfaceTexture.
        Handler(Looper.getMainLooper()).post { onSurface(s, t) }
    }

    override fun drawFilter() {
        // The flag is cleared before the update, so a frame that arrives during the update sets it
        // again and is picked up on the next draw. If updateTexImage throws, the previous PiP
        // image and matrix stay in use.
        if (frame) {
            frame = false
            runCatching { st?.updateTexImage(); st?.getTransformMatrix(pipST) }
        }
        GLES20.glUseProgram(program)
        // squareVertex interleaves xyz and uv per vertex, giving a stride of 5 floats (20 bytes),
        // with uv starting at float 3.
        squareVertex.position(0)
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 5 * 4, squareVertex)
        GLES20.glEnableVertexAttribArray(aPos)
        squareVertex.position(3)
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 5 * 4, squareVertex)
        GLES20.glEnableVertexAttribArray(aTex)
        GLES20.glUniformMatrix4fv(uMVP, 1, false, MVPMatrix, 0)
        GLES20.glUniformMatrix4fv(uST, 1, false, STMatrix, 0)
        GLES20.glUniformMatrix4fv(uPipST, 1, false, pipST, 0)

        // A width or height of 0 is clamped to 1 so the resolution and box sizes stay positive.
        val w = width.toFloat().coerceAtLeast(1f)
        val h = height.toFloat().coerceAtLeast(1f)
        val s = style
        // Boyut kısa kenara (min) göre; boxH = boxW * ratio.
        val shortSide = min(w, h); val boxW = s.size * shortSide; val boxH = boxW * s.ratio
        // Köşe ve kenar pikselleri 720 tabanından çıkış çözünürlüğüne ölçeklenir.
        val k = shortSide / 720f
        // r1 and r2 are half-extents; in the shader r1 pairs with the horizontal axis and r2 with
        // the vertical. Example: 1280x720 output, size 0.3, ratio 1.5 gives shortSide 720, boxW 216,
        // boxH 324, so r1 108, r2 162 and k 1.
        val r1 = boxW / 2f; val r2 = boxH / 2f
        // "circle" uses half the shorter side, so it is a true circle only when ratio is 1 and a
        // pill shape otherwise. Other shapes cap the corner radius at the same value: corner 200
        // with k 1 becomes 108 in the example above.
        val radius = when (s.shape) { "circle" -> min(boxW, boxH) / 2f; "square" -> 0f; else -> (s.corner * k).coerceAtMost(min(boxW, boxH) / 2f) }
        // Geçersiz renk dizgesinde beyaza düşülür.
        val borderColor = runCatching { Color.parseColor(s.borderHex) }.getOrDefault(Color.WHITE)
        GLES20.glUniform2f(uRes, w, h)
        // s.x and s.y are fractions of the output size that place the box centre; in the shader's
        // pixel space y grows downward from the top.
        GLES20.glUniform4f(uRect, s.x * w, s.y * h, r1, r2)
        GLES20.glUniform1f(uRadius, radius)
        // Border width scales like the corners: a 1080-pixel short side gives k 1.5, so a width of
        // 4 becomes 6 pixels.
        GLES20.glUniform1f(uBorder, s.borderWidth * k)
        // Only RGB is sent; any alpha in the colour string is ignored.
        GLES20.glUniform3f(uColor, Color.red(borderColor) / 255f, Color.green(borderColor) / 255f, Color.blue(borderColor) / 255f)
        GLES20.glUniform1f(uGlow, s.glow)
        GLES20.glUniform1f(uOpacity, s.opacity)
        GLES20.glUniform1f(uShadow, if (s.shadow) 1f else 0f)
        GLES20.glUniform1f(uMirror, if (s.mirror) 1f else 0f)
        GLES20.glUniform1f(uOn, if (visible) 1f else 0f)
        GLES20.glUniform1f(uRot, rotation.toFloat())
        // Center-crop uCrop: dokunun dikdörtgeni dolduracak oranda sığıp taşmaması için doku koordinatları daraltılır.
        val boxAR = boxW / boxH; val srcAR = srcAspect
        if (srcAR > boxAR) GLES20.glUniform2f(uCrop, boxAR / srcAR, 1f) else GLES20.glUniform2f(uCrop, 1f, srcAR / boxAR)
        // The main frame goes on texture unit 4 as a 2D texture and the PiP on unit 5 as an
        // external OES texture, matching the sampler indices set just before each bind.
        GLES20.glUniform1i(uMain, 4)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4); GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexId)
        GLES20.glUniform1i(uPip, 5)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5); GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, pipTex[0])
    }

    /**
     * Disables the two attribute arrays that drawFilter enabled.
     */
    override fun disableResources() = GlUtil.disableResources(aTex, aPos)

    override fun release() {
        GLES20.glDeleteProgram(program)
        GLES20.glDeleteTextures(1, pipTex, 0)
        surface?.release(); st?.release(); surface = null; st = null
    }

    companion object {
        /**
         * The vertex stage only transforms the quad and passes the main texture coordinate
         * through. In the fragment stage, d is the signed distance to the rounded box (negative
         * inside). The shadow is shifted 6 px down, fades over 22 px and darkens at most 45%. Glow
         * falls off exponentially with a 6+26*glow px scale. Mirroring is applied before rotation.
         * Rotation picks quarter turns from the ranges 45–135, 135–225 and above 225. Output alpha
         * is always 1.
         */
        private const val VERTEX = """
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
uniform mat4 uMVPMatrix;
uniform mat4 uSTMatrix;
varying vec2 vTextureCoord;
void main() {
  gl_Position = uMVPMatrix * aPosition;
  vTextureCoord = (uSTMatrix * aTextureCoord).xy;
}
"""
        // Ana karenin üstüne PiP dokusu: köşe yuvarlama + yumuşak kenar + dış halka + dış parıltı + gölge + aynalama + döndürme + opaklık.
        private const val FRAGMENT = """
#extension GL_OES_EGL_image_external : require
precision highp float;
varying vec2 vTextureCoord;
uniform sampler2D uSampler;
uniform samplerExternalOES uPip;
uniform mat4 uPipST;
uniform vec2 uRes;
uniform vec4 uRect;
uniform float uRadius;
uniform float uBorder;
uniform vec3 uColor;
uniform float uGlow;
uniform float uOpacity;
uniform float uShadow;
uniform float uMirror;
uniform float uOn;
uniform float uRot;
uniform vec2 uCrop;

float sdBox(vec2 p, vec2 b, float r) {
  vec2 q = abs(p) - b + vec2(r);
  return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

void main() {
  vec4 base = texture2D(uSampler, vTextureCoord);
  if (uOn < 0.5) { gl_FragColor = base; return; }
  vec2 p = vec2(vTextureCoord.x * uRes.x, (1.0 - vTextureCoord.y) * uRes.y);
  vec2 rel = p - uRect.xy;
  float d = sdBox(rel, uRect.zw, uRadius);
  vec3 col = base.rgb;
  if (d > 0.0) {
    float sh = uShadow * 0.45 * (1.0 - smoothstep(0.0, 22.0, sdBox(rel - vec2(0.0, 6.0), uRect.zw, uRadius)));
    col = mix(col, vec3(0.0), sh * uOpacity);
    if (uGlow > 0.0) {
      float g = exp(-d / (6.0 + 26.0 * uGlow)) * uGlow;
      col += uColor * g * uOpacity;
    }
  }
  vec2 q = rel / (2.0 * uRect.zw) + 0.5;   // 0..1, y aşağı
  q = (q - 0.5) * uCrop + 0.5;
  if (uMirror > 0.5) q.x = 1.0 - q.x;
  vec2 r = q;
  if (uRot > 45.0 && uRot < 135.0) r = vec2(q.y, 1.0 - q.x);
  else if (uRot > 135.0 && uRot < 225.0) r = vec2(1.0 - q.x, 1.0 - q.y);
  else if (uRot > 225.0) r = vec2(1.0 - q.y, q.x);
  vec2 uv = (uPipST * vec4(r.x, 1.0 - r.y, 0.0, 1.0)).xy;
  vec3 pip = texture2D(uPip, uv).rgb;
  if (uBorder > 0.0) pip = mix(pip, uColor, smoothstep(-uBorder - 1.0, -uBorder, d));
  float inside = 1.0 - smoothstep(-1.0, 0.5, d);
  col = mix(col, pip, inside * uOpacity);
  gl_FragColor = vec4(col, 1.0);
}
"""
    }
}
