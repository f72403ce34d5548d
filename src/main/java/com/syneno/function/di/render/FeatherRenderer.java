package com.syneno.function.di.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.syneno.function.di.model.PathLayer;
import com.syneno.function.di.model.Point;
import com.syneno.function.di.model.Project;

/**
 * The single instance is created on the first getInstance call.
 */
public class FeatherRenderer {
    private static FeatherRenderer instance;
    private int maxAlpha = 255;
    private int featherPercent = 50;

    private FeatherRenderer() {
    }

    public static FeatherRenderer getInstance() {
        if (instance == null) instance = new FeatherRenderer();
        return instance;
    }

    /**
     * Computa o alpha aplicado a um pixel, conforme a distância em relação à borda da forma
     *
     * @param totalDistance distância total
     * @param edgeDistance  distância do pixel em relação à borda da forma
     *
     * @return valor do alpha
     */
    public int computeAlpha(int totalDistance, float edgeDistance) {
        // incremento de alpha por unidade de distância na faixa de transição
        float nAlphaSteps = (float) maxAlpha / (float) ((totalDistance * featherPercent) / 100);
        // alpha final
        int newAlpha = maxAlpha;
        // na faixa inicial, o alpha cresce a partir de zero
        if (edgeDistance < ((totalDistance * featherPercent) / 100)) newAlpha = Math.round(nAlphaSteps * edgeDistance);
        // With featherPercent 50 the band is 50 and topDistance equals it when totalDistance is
        // 100. The step is 5.1, so distance 10 gives 51, distance 50 gives 255 and distance 60
        // gives 204. Above 50 percent the bands overlap, and this second check wins. The band uses
        // integer division, so totalDistance below 2 makes it 0 and the step infinite.
        float topDistance = totalDistance - ((totalDistance * featherPercent) / 100);
        // na faixa final, o alpha decresce a partir de 255
        if (edgeDistance >= topDistance) newAlpha = maxAlpha + Math.round(nAlphaSteps * (topDistance - edgeDistance));
        return newAlpha;
    }

    /**
     * Renderiza a máscara das camadas do documento
     *
     * @param doc               documento com os pontos e as camadas
     * @param maskRadius        raio da máscara antes da escala
     * @param imageScalePercent escala da imagem
     * @param inset             inset antes da escala
     * @param config            formato do bitmap gerado
     *
     * @return bitmap com a máscara, do tamanho do bitmap do documento
     */
    public Bitmap renderMask(Project doc, int maskRadius, float imageScalePercent, float inset, Bitmap.Config config) {
        // Both values are scaled by imageScalePercent / 1000 and rounded up to whole pixels.
        // Radius 20 at 500 gives 10. The scaled maskRadius must be positive, or the division below
        // yields non-finite coordinates.
        maskRadius = (int) Math.ceil(maskRadius * imageScalePercent / 1000);
        inset = (int) Math.ceil(inset * imageScalePercent / 1000);
        // aplica o inset apenas nos pontos que não estão fixos
        for (Point point : doc.getPoints()) {
            if (!point.isFixed()) {
                float deltaX = point.getEndX() - point.getX();
                float deltaY = point.getEndY() - point.getY();
                // recua o início pela distância até o fim
                float startX = point.getX() - deltaX / 1f;
                float startY = point.getY() - deltaY / 1f;
                // interpola entre o início recuado e o fim conforme a razão inset / raio
                float newX = startX + (point.getEndX() - startX) / maskRadius * inset;
                float newY = startY + inset * ((point.getEndY() - startY) / maskRadius);
                point.setPosition(newX, newY);
            }
        }
        // The mask always matches the document bitmap's size, whatever the scale.
        Bitmap maskBitmap = Bitmap.createBitmap(doc.getSourceBitmap().getWidth(), doc.getSourceBitmap().getHeight(), config);
        Canvas maskCanvas = new Canvas(maskBitmap);
        // desenha as camadas que não estão ocultas
        for (PathLayer shape : doc.getLayers()) {
            if (!shape.isHidden()) shape.drawMask(maskCanvas, config);
        }
        return maskBitmap;
    }
}
