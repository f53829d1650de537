/*
 * Builds a betting panel with a group sidebar, a scrollable grid of toggleable options, and a
 * bottom bar with quick amounts, a running total, and submit and reset buttons. show rebuilds the
 * sidebar and option list for one group and empties both selection sets. Each toggle edits a set
 * and calls update, which recomputes the count and total from the sets and the typed amount. The
 * game code fixes the layout: "g2" adds a combined tab and per-ball tabs with five positions, and
 * "g5" preselects the champion position. Results leave only through Actions.
 */
package org.galranix.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

final class GameOptions extends LinearLayout {
  /**
   * show calls note with "" to clear any earlier message. submit receives the picked choices
   * joined together, followed by the amount.
   */
  interface Actions { void note(String note); void back(); void submit(String content); }
  private static final String[] BALLS = {"第一球","第二球","第三球","第四球","第五球"};
  /**
   * These label lists are separated by single spaces, and grid splits on " ", so each token
   * becomes one cell.
   */
  private static final String SUM = "总和大 总和小 总和单 总和双 龙 虎 和";
  private static final String SIDES = "大 小 单 双";
  private static final String DIGITS = "0 1 2 3 4 5 6 7 8 9";
  private static final int PALE = 0xFF292724, ACCENT = 0xFFE0C185, ON_ACCENT = 0xFF161411, SURFACE = 0xFF191919, TEXT = 0xFFEFE9DC;
  /**
   * grid indexes this array by digit value, so its ten entries cover the digits 0 to 9.
   */
  private static final int[] RINGS = {0xFFBDE84B, 0xFFFFBF09, 0xFF337DF0, 0xFFDF3227, 0xFFBD3AB2, 0xFFED8921, 0xFF19AD5C, 0xFFA82319, 0xFF48464B, 0xFF00A3CF};
  private final Actions actions; private final LinearLayout sidebar; private final ScrollView list; private final LinearLayout options; private final TextView total, count; private final EditText amount;
  /**
   * Insertion order is kept, so the submitted string lists choices in the order they were picked.
   * group starts as the quick tab, which the constructor then passes to show.
   */
  private final Set<String> positions = new LinkedHashSet<>(), choices = new LinkedHashSet<>(); private final boolean fiveBalls, champion; private String group = "快捷";
  /**
   * Any game code other than "g2" or "g5" gets only the quick tab, with the two positions 冠军 and
   * 亚军.
   */
  GameOptions(Context c, String game, Actions a){super(c); actions=a; fiveBalls=game.equals("g2"); champion=game.equals("g5"); setOrientation(VERTICAL); setBackgroundColor(SURFACE); setFocusableInTouchMode(true);
    LinearLayout body=new LinearLayout(c); addView(body,new LayoutParams(MATCH_PARENT,0,1));
    // The sidebar width is the smaller of 93dp and a quarter of the screen. For example, a 1080px
    // screen at density 3 gives min(279, 270), which is 270px.
    ScrollView tabs=new ScrollView(c); tabs.setBackgroundColor(PALE); body.addView(tabs,new LayoutParams(Math.min(dp(93),getResources().getDisplayMetrics().widthPixels/4),MATCH_PARENT)); sidebar=column(); tabs.addView(sidebar);
    list=new ScrollView(c); body.addView(list,new LayoutParams(0,MATCH_PARENT,1)); options=column(); list.addView(options);
    LinearLayout bottom=column(); bottom.setPadding(dp(12),dp(22),dp(12),dp(6)); addView(bottom);
    // A quick amount replaces the field's text, which fires the text watcher and so refreshes the
    // totals.
    LinearLayout quick=new LinearLayout(c); bottom.addView(quick); for(String v:"10 20 50 100 200".split(" ")) control(quick,v,"快捷金额"+v,23,3,ACCENT).setOnClickListener(x->setAmount(v));
    LinearLayout summary=new LinearLayout(c); summary.setPadding(dp(3),0,0,0); summary.setGravity(Gravity.CENTER_VERTICAL); bottom.addView(summary,new LayoutParams(MATCH_PARENT,dp(36)));
    total=text("",13); count=text("",13); summary.addView(total); summary.addView(count);
    LinearLayout row=new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL); bottom.addView(row,new LayoutParams(MATCH_PARENT,dp(37)));
    // Saving is disabled, so the typed amount is not restored from saved view state.
    amount=new EditText(c); amount.setSingleLine(); amount.setTextSize(12); amount.setInputType(InputType.TYPE_CLASS_NUMBER); amount.setTextColor(TEXT); amount.setHintTextColor(0xFFBCB4A5); amount.setHint("请输入下注金额"); amount.setContentDescription("测试积分数量"); amount.setSaveEnabled(false); amount.setPadding(dp(10),0,dp(3),0); amount.setBackground(shape(PALE,5)); row.addView(amount,new LayoutParams(0,dp(31),1));
    TextView send=control(row,"下注","确认测试单",36,0,ACCENT); LayoutParams sl=new LayoutParams(dp(74),dp(36)); sl.setMargins(dp(20),0,dp(10),0); send.setLayoutParams(sl); send.setOnClickListener(x->confirm());
    // Reset clears the amount, then rebuilds the current group, which also drops every selection.
    TextView reset=control(row,"重置","重置",36,0,0xFFFF4A4A); reset.setLayoutParams(new LayoutParams(dp(74),dp(36))); reset.setOnClickListener(x->{setAmount("");show(group);});
    // Every edit to the amount recomputes the count and the total.
    amount.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int i,int j,int k){}public void onTextChanged(CharSequence s,int i,int j,int k){update();}public void afterTextChanged(Editable s){}});
    show(group); }
  /**
   * dp rounds to the nearest pixel, so small sizes such as the 1dp margins used elsewhere never
   * become 0 on screens with density 0.5 or more.
   */
  private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} private LinearLayout column(){LinearLayout l=new LinearLayout(getContext());l.setOrientation(VERTICAL);return l;}
  private TextView text(String s,int size){TextView t=new TextView(getContext());t.setText(s);t.setTextSize(size);t.setTextColor(TEXT);t.setGravity(Gravity.CENTER);return t;}
  private GradientDrawable shape(int color,int radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(radius));return d;}
  private TextView control(LinearLayout parent,String label,String accessibility,int height,int margin,int color){TextView t=text(label,14);t.setContentDescription(accessibility);t.setTextColor(ON_ACCENT);t.setBackground(shape(color,5));LayoutParams p=new LayoutParams(0,dp(height),1);p.setMargins(dp(margin),0,dp(margin),0);parent.addView(t,p);return t;}
  private void setAmount(String v){amount.setText(v);amount.setSelection(v.length());}
  /**
   * Only 1 to 999999 without a leading zero is accepted. Empty text, "0" and "0123" all give 0,
   * which confirm treats as a missing amount. Six digits always fit in an int.
   */
  private int units(){String s=amount.getText().toString();return s.matches("[1-9][0-9]{0,5}")?Integer.parseInt(s):0;}
  /**
   * In the quick group each choice counts once per selected position, so 2 positions and 3 choices
   * give 6 bets. Elsewhere each choice already carries its section prefix and counts once. The
   * product is widened to long before printing. The span starts at 5, the length of "下注总额：", so
   * only the number turns red.
   */
  private int quantity(){return choices.size()*(group.equals("快捷")?positions.size():1);} private void update(){int n=quantity();SpannableString s=new SpannableString("下注总额："+((long)n*units()));s.setSpan(new ForegroundColorSpan(0xFFFF4A4A),5,s.length(),0);total.setText(s);count.setText("共"+n+"注单");count.setPadding(dp(22),0,0,0);}
  // Only a bet on the champion position alone is sent as a command.
  private void confirm(){((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(amount.getWindowToken(),0); if(units()==0||quantity()==0){actions.note("请选择位置和选项，并输入 1 至 999999 测试积分");return;} if(!champion||positions.size()!=1||!positions.contains("冠军")){actions.note("本游戏所选玩法的指令规则待核验");return;} StringBuilder b=new StringBuilder(); for(String v:choices)b.append(v); actions.submit(b.append(units()).toString());}
  /**
   * Any group switch or reset clears both sets. For "g5", 冠军 is added back each time, so the quick
   * tab shows it selected from the start.
   */
  private void show(String next){actions.note(""); group=next; sidebar.removeAllViews(); options.removeAllViews(); choices.clear(); positions.clear(); if(champion)positions.add("冠军"); tab("快捷"); if(fiveBalls){tab("整合");for(String ball:BALLS)tab(ball);}
   // The back button draws its own icon in the upper part, at 37% of the height: a filled oval and
   // circle with three accent dots. Bottom gravity and padding keep the label below the icon.
   TextView back=new TextView(getContext()){final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);protected void onDraw(Canvas c){super.onDraw(c);float cx=getWidth()/2f,cy=getHeight()*.37f;p.setColor(ON_ACCENT);c.drawCircle(cx+dp(5),cy+dp(3),dp(5),p);c.drawOval(cx-dp(10),cy-dp(7),cx+dp(5),cy+dp(5),p);p.setColor(ACCENT);for(int i=-1;i<=1;i++)c.drawCircle(cx-dp(3)+dp(3)*i,cy-dp(1),dp(1),p);}};back.setText("返回群聊"); back.setTextSize(8); back.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM); back.setPadding(0,0,0,dp(10)); back.setContentDescription("返回群聊"); back.setTextColor(ON_ACCENT); GradientDrawable shape=shape(ACCENT,28); shape.setStroke(dp(3),0xFF796A4F); back.setBackground(shape); LayoutParams bp=new LayoutParams(dp(50),dp(50)); bp.gravity=Gravity.CENTER_HORIZONTAL; bp.topMargin=dp(22); sidebar.addView(back,bp); back.setOnClickListener(x->actions.back());
   // The position row toggles the positions set. The quick grid uses an empty prefix, so its
   // choices are bare labels that multiply with the positions. Five-ball games add digits to the
   // four sides.
   if(group.equals("快捷")){LinearLayout r=new LinearLayout(getContext()); r.setPadding(dp(3),dp(5),dp(3),dp(5)); options.addView(r); for(String p:(fiveBalls?BALLS:new String[]{"冠军","亚军"})){TextView t=text(p,14); t.setContentDescription("位置"+p); LayoutParams lp=new LayoutParams(0,dp(40),1); lp.setMargins(dp(2),0,dp(2),0); r.addView(t,lp); toggle(t,p,positions,PALE);} grid("",fiveBalls?SIDES+" "+DIGITS:SIDES);}
   else {if(group.equals("整合")){section("总和-龙虎和",SUM); for(String ball:BALLS)section(ball,SIDES+" "+DIGITS);} else section(group,DIGITS+" "+SIDES+" "+SUM); for(String span:new String[]{"前三","中三","后三"})section(span,"豹子 顺子 对子 半顺 杂六");} list.scrollTo(0,0); update(); }
  /**
   * Tapping the tab already shown does nothing, so the current selections survive. A 1px divider
   * follows each tab.
   */
  private void tab(String next){TextView t=text(next,15); t.setContentDescription("分组"+next); t.setSelected(next.equals(group)); t.setBackgroundColor(t.isSelected()?ACCENT:PALE); t.setTextColor(t.isSelected()?ON_ACCENT:TEXT); sidebar.addView(t,new LayoutParams(MATCH_PARENT,dp(50))); View line=new View(getContext()); line.setBackgroundColor(0xFF454039); sidebar.addView(line,new LayoutParams(MATCH_PARENT,1)); t.setOnClickListener(x->{if(!next.equals(group))show(next);});}
  /**
   * The section title is used as the choice prefix, so picking 大 under 第一球 stores "第一球大", and
   * equal labels in different sections stay distinct.
   */
  private void section(String title,String labels){TextView t=text(title,16); t.setBackgroundColor(PALE); options.addView(t,new LayoutParams(MATCH_PARENT,dp(40))); grid(title,labels);}
  /**
   * Set.remove returns false when the item is absent, and the item is then added, so each click
   * flips membership. The initial highlight comes from the current set contents, which show has
   * just emptied.
   */
  private void toggle(View v,String item,Set<String> set,int offColor){v.setSelected(set.contains(item)); v.setBackgroundColor(v.isSelected()?0xFF665231:offColor); v.setOnClickListener(x->{if(!set.remove(item))set.add(item);x.setSelected(set.contains(item));x.setBackgroundColor(x.isSelected()?0xFF665231:offColor);update();});}
  /**
   * Cells are laid out two per row. When the count is odd, the last row gets an empty filler so
   * the lone cell keeps half width. For example, the digits, sides and sum labels total 21 cells.
   * Digit cells get a ring coloured RINGS[digit]. Text is shifted left, and the text is hidden
   * from accessibility so the cell's description is read instead.
   */
  private void grid(String prefix,String labels){String[] parts=labels.split(" "); LinearLayout row=null; for(int i=0;i<parts.length;i++){if(i%2==0){row=new LinearLayout(getContext());row.setBackgroundColor(0xFF37332D);options.addView(row,new LayoutParams(MATCH_PARENT,dp(50)));}String item=parts[i]; FrameLayout cell=new FrameLayout(getContext()); LayoutParams lp=new LayoutParams(0,MATCH_PARENT,1); lp.setMargins(1,1,1,1); row.addView(cell,lp); TextView t=text(item,14); boolean digit=item.length()==1&&Character.isDigit(item.charAt(0)); if(digit){GradientDrawable ring=shape(SURFACE,12);ring.setStroke(dp(2),RINGS[item.charAt(0)-'0']);t.setBackground(ring);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);t.setIncludeFontPadding(false);}cell.addView(t,new FrameLayout.LayoutParams(digit?dp(19):WRAP_CONTENT,digit?dp(19):WRAP_CONTENT,Gravity.CENTER));t.setTranslationX(-dp(digit?16:20));t.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);cell.setContentDescription("选择"+prefix+item);toggle(cell,prefix+item,choices,SURFACE); if(i%2==0&&i==parts.length-1){View empty=new View(getContext());empty.setBackgroundColor(SURFACE);row.addView(empty,new LayoutParams(0,MATCH_PARENT,1));}}}
}
