/*
 * Draws a round icon button showing one of five glyphs, chosen by which from 0 to 4, on a 40-unit
 * canvas that is scaled and centred into the view. Any other value draws only the background disc.
 * A click runs the supplied action.
 */
package org.galranix.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

final class GameTool extends View {
  private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final int which;
  GameTool(Context c, int which, String label, Runnable action) { super(c); this.which = which; setContentDescription(label); setFocusable(true); setOnClickListener(v -> action.run()); }
  /**
   * Takes x,y pairs: the first pair starts the path, and each later pair is joined by a straight
   * segment, using the current stroke paint.
   */
  private void line(Canvas c, float... v) { Path path = new Path(); path.moveTo(v[0], v[1]); for (int i = 2; i < v.length; i += 2) path.lineTo(v[i], v[i + 1]); c.drawPath(path, p); }
  /**
   * s maps the 40-unit design onto the shorter side, and the translate centres it. For example, a
   * 100×60 view gives s=1.5 and an offset of (20, 0). The fill, colour and stroke settings are
   * reset on each draw, so changes made by one case do not carry over.
   */
  @Override protected void onDraw(Canvas c) { super.onDraw(c); c.save(); float s = Math.min(getWidth(), getHeight()) / 40f; c.translate((getWidth() - 40 * s) / 2, (getHeight() - 40 * s) / 2); c.scale(s, s); p.setStyle(Paint.Style.FILL); p.setColor(which == 4 ? 0xFF6C5631 : 0xFF4B4030); c.drawCircle(20, 20, 20, p); p.setColor(0xFFF3DB9E); p.setStrokeWidth(1.8f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setStyle(Paint.Style.STROKE);
  // Cases 2 and 4 switch to fill and draw text with their own colour, size and typeface.
  switch(which){case 0:c.drawCircle(20,20,11,p);line(c,13,17,26,17,22,13);line(c,27,23,14,23,18,27);break;case 1:c.drawArc(10,9,30,32,180,180,false,p);c.drawRoundRect(9,20,14,28,2,2,p);c.drawRoundRect(26,20,31,28,2,2,p);line(c,29,28,25,32,22,32);break;case 2:p.setStyle(Paint.Style.FILL);c.drawRoundRect(8,12,31,28,7,7,p);line(c,12,27,11,31,18,27);p.setColor(0xFF4B4030);p.setTextSize(10);p.setTypeface(Typeface.DEFAULT_BOLD);c.drawText("开奖",10,23,p);break;case 3:for(int y:new int[]{9,18,27}){c.drawRect(9,y,15,y+5,p);line(c,20,y+2,30,y+2);}break;case 4:p.setStyle(Paint.Style.FILL);Path store=new Path();store.moveTo(8,18);store.lineTo(20,8);store.lineTo(32,18);store.lineTo(30,19);store.lineTo(30,31);store.lineTo(10,31);store.lineTo(10,19);store.close();c.drawPath(store,p);p.setColor(0xFF47371E);p.setTypeface(Typeface.DEFAULT_BOLD);p.setTextSize(16);c.drawText("¥",15,28,p);break;}
  // This restores the canvas saved before translate and scale, so later drawing is not scaled.
  c.restore(); }
}
