/*
 * Runs an Android client whose whole interface is built in code: each screen method calls screen()
 * to throw away the old view tree and rebuild root, header, body and status, then fills body with
 * labels, fields, buttons and strips. Network calls go through request(), which runs a Job on the
 * single io thread and hands the JSON to a Done callback on the UI thread, gated by the busy flag
 * and checked against the revision counter so that replies for a screen already left are dropped.
 * While the activity is in the foreground, the heartbeat runnable re-fetches the current page's
 * data every 8 seconds and redraws only when the JSON text changed. refreshFinance and
 * refreshWalletStats poll wallet data on the same terms. The fields token, page, roomId, room,
 * game and home tie the screens together; reset() clears them on sign-out, on a 401 and when a new
 * server is saved.
 */
package org.galranix.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Job runs on the io executor and must not touch views; Done runs on the UI thread with Job's
     * result. Either may throw, and request() passes the exception to failed(), so a missing JSON
     * key inside a Done (getString, getJSONArray) ends on the error screen rather than crashing.
     */
    private interface Job { JSONObject go() throws Exception; }
    private interface Done { void show(JSONObject o) throws Exception; }
    /**
     * The session token is written with vault.set(session, aad()) and read back with
     * vault.get(aad()), so the origin and CA text in use take part in every read and write of it.
     */
    private Vault vault; private SharedPreferences pref;
    /**
     * An empty token means signed out. page holds the id last passed to screen() and is what back
     * navigation, the heartbeat and renderMessages branch on. note is status text that outlives
     * screen rebuilds, because screen() shows it in the new status line.
     */
    private Service api; private String token = "", page = "", roomId = "", note = "", game = "";
    /**
     * room holds the last /rooms/{id}/mobile reply, home the /mobile/home reply and found the last
     * lookup reply. Lobby, profile, wallet and notifications dereference home without a null
     * check, so they may only be opened after home has loaded.
     */
    private JSONObject room, found, home;
    /**
     * busy is true while request() or logout() is in flight; every click wrapper ignores taps
     * while it is set. probing keeps heartbeat fetches from overlapping, and favoritesOnly filters
     * the lobby list.
     */
    private boolean busy, foreground, favoritesOnly, probing;
    /**
     * A single thread, so requests run in the order they were submitted. Wallet statistics use
     * statsIO so they do not queue behind these requests.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler clock = new Handler(Looper.getMainLooper());
    /**
     * The stream reports events through this observer, and each event is turned into a redraw, a
     * finance refresh or an error screen.
     */
    private final RoomStream stream = new RoomStream(new RoomStream.Observer() {
        @Override public void update() { renderMessages(); }
        @Override public void finance() { refreshFinance(); }
        // The stream's code is wrapped in a Service.Status so failed() treats it like an HTTP
        // reply; for example 401 signs the user out.
        @Override public void denied(int c) { failed(new Service.Status(c)); }
        // roomId is copied before enter(), which changes it. The room is re-entered only when no
        // request is running and a room is set, so the user lands on the room screen with the
        // closing notice.
        @Override public void channelClosed() { String current = roomId; game = gameTitle = lastCommand = ""; note = "该游戏已关闭"; if (!busy && !current.isEmpty()) enter(current); }
    });
    private ScrollView scroll; private LinearLayout root, header, body;
    private TextView status, chatLines, chatStatus, roomNotice, supportRows, phaseLabel;
    private LinearLayout chatBubbles;
    /**
     * revision goes up on every screen() and every request() start. Async work captures it and
     * discards its result if the value has moved, which means the screen it was meant for is gone.
     */
    private int revision; private Button retryMessage, discardMessage; private boolean keypadShown;
    /**
     * supportNonce is the requestId for a support message and is reused while the same text is
     * resent, so a retried post keeps its id. creditTab picks whether the in-game wallet shows the
     * credit or the debit button.
     */
    private String gameTitle = "", supportNonce = "", supportDraft = "", lastCommand = ""; private boolean creditTab = true;
    /**
     * These record what the draw history screen is showing, so the heartbeat can fetch the same
     * page and date and compare the reply with drawLast as text before redrawing.
     */
    private String drawDate = "", drawLast = ""; private int drawPage = 1; private EditText drawFilter;
    /**
     * shownPeriod is the open period attached to sent commands. financePath, financeView and
     * financeSnapshot remember the last finance screen so refreshFinance can refetch it and redraw
     * only on change.
     */
    private String shownPeriod = "", financePath = "", financeSnapshot = ""; private Done financeView;
    private final ExecutorService statsIO = Executors.newFixedThreadPool(2);
    /**
     * readingStats is the statsLeft view whose statistics fetch is in flight, so a second fetch
     * for the same view is not started.
     */
    private TextView statsLeft, statsRight, statsDetails, walletFunds; private TextView readingStats;
    private boolean refreshingFinance;
    /**
     * Colours are ARGB ints with full alpha, shared by all the builders below.
     */
    private final int ink=0xffefe9dc, barColor=0xff24221f, backdrop=0xff121212, muted=0xffbeb6a5, gold=0xffe0c185, panel=0xff242321;
    /**
     * Main-thread poller. It always calls refreshFinance and always reschedules itself, but only
     * fetches page data when nothing else is running and a session exists.
     */
    private final Runnable heartbeat = new Runnable() { public void run() {
        refreshFinance();
        if (foreground && !busy && !probing && !token.isEmpty()) {
            // The path follows the page. On drawHistory with roomId r1, game g5, drawPage 2 and no
            // date it is /rooms/r1/games/g5/draws?page=2. Support goes to /support/me. Outside a
            // room, home polls /mobile/home and other pages /me. Inside a room, everything else
            // polls /rooms/{id}/mobile.
            final int seen = revision; final String reference = token; final String path = page.equals("drawHistory") ? "/rooms/" + roomId + "/games/" + game + "/draws?page=" + drawPage + (drawDate.isEmpty() ? "" : "&date=" + drawDate) : page.equals("support") ? "/rooms/" + roomId + "/support/me" : room == null ? page.equals("home") ? "/mobile/home" : "/me" : "/rooms/" + roomId + "/mobile";
            probing = true;
            // The reply is thrown away if the activity is destroyed or backgrounded, a request
            // started, the screen changed (seen differs from revision) or the token changed since
            // the fetch began.
            io.execute(() -> { Exception bad = null; JSONObject result = null; try { result = api.call("GET", path, null, reference); } catch (Exception e) { bad = e; } final Exception error = bad; final JSONObject value = result; runOnUiThread(() -> { probing = false; if (isDestroyed() || !foreground || busy || seen != revision || !reference.equals(token)) return;
                if (error != null) {
                    // Inside a room, a network failure or a 5xx only clears the shown period and
                    // posts a hint, so a brief outage leaves the user where they are. A 4xx, or
                    // any error outside a room, goes to failed(), which can drop the room or sign
                    // out.
                    if (room != null && (!(error instanceof Service.Status) || ((Service.Status) error).code >= 500)) { if (phaseLabel != null) { shownPeriod = ""; phaseLabel.setText("期号待重新验证"); } hint(page.equals("wallet") || page.equals("records") ? "连接中断，资金状态待核" : "连接中断，房间信息待重新验证"); } else failed(error); return;
                }
                // Redraws only when the reply text differs from drawLast. The scroll offset is
                // read first and restored in a post so it applies after the rebuilt layout, and
                // the typed filter text is passed back in.
                if (page.equals("drawHistory") && path.contains("/draws?") && !value.toString().equals(drawLast)) { final int offset = scroll.getScrollY(); showDrawHistory(value, drawDate, drawPage, drawFilter.getText().toString()); scroll.post(() -> scroll.scrollTo(0, offset)); }
                if (path.endsWith("/support/me")) showSupport(value);
                // changed is taken before room is replaced; when room was null the first reply
                // counts as unchanged. updatePhase refreshes the g5 period label from the new
                // room.
                if (path.endsWith("/mobile")) { boolean changed = room != null && !room.toString().equals(value.toString()); room = value; updatePhase();
                    // If the open game has left the enabled list, the user is sent back to the
                    // room screen with a closing note. Otherwise only the page on view is redrawn,
                    // and only when the room JSON changed.
                    if (!game.isEmpty() && !gameOpen(game)) { note = "该游戏已关闭"; roomScreen(); }
                    else if (changed && page.equals("room")) roomScreen(); else if (changed && (page.equals("chat") || page.equals("history"))) renderMessages(); else if (changed && page.equals("faq")) subRoom("faq", "常见问题"); }
                // home is compared as text, so the lobby is rebuilt only when the reply really
                // changed.
                if (path.equals("/mobile/home") && page.equals("home") && !value.toString().equals(home.toString())) { home = value; lobby(); }
            }); });
        }
        // Rescheduled every time, so polling continues until onPause removes the callback.
        clock.postDelayed(this, 8000);
    } };

    /**
     * Keeps only entries with enabled true and a code from g0 to g22. For example g7, g15 and g22
     * pass; g23 and g07 do not. Returns an empty array when no room is loaded.
     */
    private JSONArray games() {
        JSONArray source = room == null ? null : room.optJSONArray("games"), out = new JSONArray();
        if (source != null) for (int i=0; i<source.length(); i++) {
            JSONObject game = source.optJSONObject(i); if (game != null && game.optBoolean("enabled") && game.optString("code").matches("g([0-9]|1[0-9]|2[0-2])")) out.put(game);
        }
        return out;
    }
    /**
     * True only if the code is among the filtered, enabled games of the current room.
     */
    private boolean gameOpen(String code) { for (int i=0;i<games().length();i++) if (code.equals(games().optJSONObject(i).optString("code"))) return true; return false; }
    /**
     * Selecting a game clears the keypad state and the last command, points the stream at the room
     * and game, then opens the chat.
     */
    private void openGame(JSONObject value) { game=value.optString("code"); gameTitle=value.optString("title"); keypadShown=false; lastCommand=""; stream.set(api,token,roomId,game); chatPage(); }
    private String drawText(String code) { JSONObject d=room.optJSONObject("draws"), value=d==null?null:d.optJSONObject(code);
        if (value==null) return "来源待核 · 开封盘时间待核"; JSONArray n=value.optJSONArray("numbers"); StringBuilder b=new StringBuilder(value.optString("period")+"期　");
        if(n!=null) for(int i=0;i<n.length();i++) b.append(n.optString(i)).append(" "); return b.append(" · ").append(drawStatus(value.optString("status"), value.optBoolean("stale"))).append("\n更新 ").append(value.optString("checked","—")).toString(); }
    /**
     * Returns to the game chat only while the game is still enabled, otherwise to the room screen.
     */
    private void backToGame() { if (!game.isEmpty() && gameOpen(game)) chatPage(); else roomScreen(); }

    /**
     * Pairs arguments as key then value: obj("login","a","password","b") gives
     * {"login":"a","password":"b"}. An odd count makes values[i+1] go past the end and throw.
     */
    private static JSONObject obj(String... values) throws JSONException { JSONObject out=new JSONObject(); for(int i=0;i<values.length;i+=2) out.put(values[i],values[i+1]); return out; }
    /**
     * Converts dp to pixels with the screen density; at density 2.75, dp(8) is 22.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * The origin and the saved CA text joined by a newline, used as the second argument to every
     * vault read and write.
     */
    private String aad() { return api.origin + "\n" + pref.getString("ca", ""); }

    /**
     * api is assigned before the token is read, so a failing vault read still leaves a server set
     * and the user goes to sign-in with the vault cleared. If the Service itself cannot be built,
     * api stays null and the server settings screen is shown.
     */
    @Override public void onCreate(Bundle saved) { super.onCreate(saved); getWindow().setStatusBarColor(backdrop); getWindow().setNavigationBarColor(backdrop);
        pref=getSharedPreferences("connection", MODE_PRIVATE); vault=new Vault(pref);
        try { api = new Service(pref.getString("origin", ""), pref.getString("ca", "")); token=vault.get(aad()); }
        catch (Exception ignored) { vault.clear(); }
        if (api==null) connection(); else if(token.isEmpty()) auth(false); else recover(saved);
    }
    /**
     * Clears all session, room and game state plus the stored token; api, page and note are left
     * alone for the caller to set.
     */
    private void reset() { lastCommand=""; supportNonce=""; supportDraft=""; gameTitle=""; game=""; stream.clear(); vault.clear(); token=""; roomId=""; room=null; home=null; found=null; favoritesOnly=false; }
    /**
     * Nulls every view reference owned by the previous screen so async callbacks that check for
     * null stop writing into detached views. It also bumps revision and tells the stream whether
     * the chat is in view.
     */
    private void screen(String id, String title) { statsDetails=null; walletFunds=null; statsRight=null; statsLeft=null; phaseLabel=null; shownPeriod=""; financePath=""; financeView=null; page=id; revision++; supportRows=null; chatBubbles=null; roomNotice=null; chatStatus=null; chatLines=null; retryMessage=null; discardMessage=null; stream.reading(id.equals("chat"));
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(backdrop); setContentView(root); getWindow().setStatusBarColor(backdrop);
        header=new LinearLayout(this); header.setPadding(dp(8),0,dp(8),0); header.setGravity(Gravity.CENTER_VERTICAL); header.setBackgroundColor(barColor);
        root.addView(header,new LinearLayout.LayoutParams(MATCH_PARENT,dp(50)));
        // No back chip on home, login and loading, where there is nothing to go back to inside the
        // app.
        if(!id.equals("home") && !id.equals("login") && !id.equals("loading")) chip(header,"‹","返回",this::onBackPressed,false);
        TextView heading=new TextView(this); heading.setText(title); heading.setTextColor(gold); heading.setTextSize(19); heading.setTypeface(Typeface.DEFAULT,Typeface.BOLD); heading.setSingleLine(); heading.setEllipsize(TextUtils.TruncateAt.END); header.addView(heading,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        scroll=new ScrollView(this); root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(14),dp(10),dp(14),dp(8)); scroll.addView(body);
        // status is added last, so strip(true) can insert fixed bars just above it. It stays
        // hidden when note is empty or is the plain server confirmation.
        status=new TextView(this); status.setTextColor(muted); status.setTextSize(12); status.setPadding(dp(12),0,dp(12),0); root.addView(status); status.setText(note); status.setVisibility(note.isEmpty()||note.equals("中央服务器已确认") ? View.GONE : View.VISIBLE);
    }
    private GradientDrawable round(int color, int radius) { GradientDrawable value=new GradientDrawable(); value.setColor(color); value.setCornerRadius(dp(radius)); return value; }
    /**
     * With stretch, width 0 and weight 1 make several chips share a row equally; otherwise the
     * chip wraps its text. Taps are ignored while busy.
     */
    private TextView chip(LinearLayout parent, String text, String label, Runnable task, boolean stretch) { TextView item=new TextView(this); item.setText(text); item.setContentDescription(label); item.setGravity(Gravity.CENTER); item.setTextColor(Color.WHITE); item.setTextSize(15); item.setPadding(dp(8),0,dp(8),0);
        parent.addView(item,new LinearLayout.LayoutParams(stretch ? 0 : WRAP_CONTENT,dp(44),stretch ? 1 : 0)); item.setOnClickListener(view->{ if(!busy) task.run(); }); return item; }
    /**
     * A fixed strip goes into root just before status, outside the scroll view, so it stays on
     * screen; otherwise it scrolls with body.
     */
    private LinearLayout strip(boolean fixed) { LinearLayout item=new LinearLayout(this); item.setGravity(Gravity.CENTER_VERTICAL); item.setBackgroundColor(barColor); if(fixed) root.addView(item,root.indexOfChild(status)); else body.addView(item); return item; }
    /**
     * label() has already added the row to body, so the divider view lands directly under it.
     */
    private void menuLine(String text, String label, Runnable task) { TextView row=label(text,16); row.setContentDescription(label); row.setBackgroundColor(panel); row.setMinHeight(dp(45)); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(14),0,dp(12),0); row.setOnClickListener(view->{ if(!busy) task.run(); }); View line=new View(this); line.setBackgroundColor(0xff45413a); body.addView(line,new LinearLayout.LayoutParams(MATCH_PARENT,dp(1))); }
    /**
     * The screen is built only after the support thread loads; supportRows must exist before
     * showSupport, which does nothing without it.
     */
    private void supportChat() { request(() -> api.call("GET","/rooms/"+roomId+"/support/me",null,token), value -> { screen("support","在线客服"); supportRows=label("",16); showSupport(value);
        // A new requestId is made only when the text differs from the last attempt or none is
        // held, so resending the same text after a failure reuses the id. Both id and draft are
        // cleared once the server accepts, and the thread is reloaded.
        EditText input=field("输入消息",supportDraft,InputType.TYPE_CLASS_TEXT); Button send=button("发送",() -> { String text=input.getText().toString().trim(); if(text.isEmpty()) return; if(!text.equals(supportDraft)||supportNonce.isEmpty()) supportNonce=UUID.randomUUID().toString(); supportDraft=text; request(() -> api.call("POST","/rooms/"+roomId+"/support/me",obj("text",text,"requestId",supportNonce),token),done -> { supportNonce=""; supportDraft=""; supportChat(); }); });
        // field() and button() add themselves to body, so they are removed and moved into a bar
        // added to root, which keeps the input pinned below the scrolling thread.
        LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(panel); body.removeView(input); body.removeView(send); bar.addView(input,new LinearLayout.LayoutParams(0,dp(46),1)); bar.addView(send,new LinearLayout.LayoutParams(dp(72),dp(48))); root.addView(bar); }); }
    /**
     * Does nothing off the support screen, which lets the heartbeat call it freely. Each item
     * shows who wrote it, the local time and the body, with the welcome text first when present.
     */
    private void showSupport(JSONObject value) { if(supportRows==null) return; StringBuilder b=new StringBuilder(); String welcome=value.optString("welcome"); if(!welcome.isEmpty()) b.append(welcome).append("\n\n"); JSONArray rows=value.optJSONArray("items"); if(rows!=null) for(int i=0;i<rows.length();i++){ JSONObject row=rows.optJSONObject(i); b.append(row.optBoolean("customer")?"我":"客服").append("　").append(messageTime(row.optString("at"))).append("\n").append(row.optString("body")).append("\n\n"); } supportRows.setText(b.toString()); }
    /**
     * Builds a tappable game card in body and returns its detail line.
     */
    private TextView roomCard(String icon,String title,String description,String detail, int iconColor,Runnable task) {
        LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(10),dp(4),dp(10),dp(4));
        GradientDrawable shape=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xff302c25,0xff232220}); shape.setCornerRadius(dp(9)); card.setBackground(shape);
        LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(MATCH_PARENT,dp(126)); layout.setMargins(0,dp(10),0,dp(1)); body.addView(card,layout);
        card.setContentDescription(description); card.setOnClickListener(view->{if(!busy) task.run();});
        LinearLayout topRow=new LinearLayout(this); topRow.setGravity(Gravity.CENTER_VERTICAL); card.addView(topRow,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        TextView iconView=new TextView(this); iconView.setText(icon); iconView.setTextSize(21); iconView.setGravity(Gravity.CENTER); iconView.setTextColor(Color.WHITE); iconView.setBackground(round(iconColor,22)); topRow.addView(iconView,new LinearLayout.LayoutParams(dp(53),dp(53)));
        LinearLayout text=new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.setPadding(dp(12),0,dp(4),0); topRow.addView(text,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        TextView name=new TextView(this); name.setText(title); name.setTextSize(19); name.setTextColor(Color.WHITE); name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); text.addView(name);
        TextView message=new TextView(this); message.setText(detail); message.setTextSize(13); message.setTextColor(0xfff1dfba); message.setGravity(Gravity.CENTER_VERTICAL); message.setPadding(dp(8),0,dp(8),0); message.setBackground(round(0xff423a2e,6)); card.addView(message,new LinearLayout.LayoutParams(MATCH_PARENT,dp(33)));
        TextView arrow=new TextView(this); arrow.setText("›"); arrow.setTextSize(30); arrow.setTextColor(Color.WHITE); topRow.addView(arrow); return message;
    }
    /**
     * A fixed footer of four equal chips; heights are forced to 55dp after creation because chip()
     * sets 44dp.
     */
    private void roomFooter() { LinearLayout tools=strip(true); tools.setPadding(dp(23),0,dp(23),0);
        chip(tools,"◌\n客服","客服",this::supportChat,true); chip(tools,"◇\n钱包","测试积分",this::wallet,true); chip(tools,"⌂\n房间","房间信息",()->subRoom("settings","房间设置"),true); chip(tools,"○\n个人中心","个人中心",this::profile,true);
        for(int i=0;i<tools.getChildCount();i++) tools.getChildAt(i).getLayoutParams().height=dp(55); }

    private TextView label(String text,int size) { TextView item=new TextView(this); item.setText(text); item.setTextSize(size); item.setTextColor(ink); item.setPadding(0,dp(5),0,dp(5)); body.addView(item); return item; }
    private EditText field(String hint,String value,int type) { EditText item=new EditText(this); item.setTextColor(ink); item.setHintTextColor(muted); item.setTextSize(16); item.setSingleLine(true); item.setInputType(type); item.setHint(hint); item.setContentDescription(hint); item.setSaveEnabled(false); item.setText(value); body.addView(item,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48))); return item; }
    /**
     * Hides the soft keyboard before running the task, and ignores taps while busy like the other
     * click wrappers.
     */
    private Button button(String text,Runnable task) { Button item=new Button(this); item.setText(text); item.setTextSize(15); item.setTextColor(Color.WHITE); item.setAllCaps(false); GradientDrawable shape=new GradientDrawable(); shape.setCornerRadius(dp(8)); shape.setColor(panel); shape.setStroke(dp(1),0xff6c5a37); item.setTextColor(gold); item.setBackground(shape); LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); layout.setMargins(0,dp(5),0,dp(2)); body.addView(item,layout); item.setOnClickListener(view->{ if(!busy){ ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(),0); task.run(); } }); return item; }
    /**
     * Writes into note as well, so the message survives the next screen() rebuild.
     */
    private void hint(String text) { note=text; status.setText(text); status.setVisibility(text.isEmpty()?View.GONE:View.VISIBLE); }

    /**
     * busy is cleared before the revision check, so a stale reply still frees the UI. If a
     * screen() ran meanwhile (for example a stream denial opened the retry screen), seen no longer
     * matches and the result is dropped. Because busy is already false when done.show runs, a Done
     * may start a nested request, as recover() does.
     */
    private void request(Job job,Done done) { if(busy) return; final int seen=++revision; busy=true; status.setVisibility(View.VISIBLE); status.setText("正在连接中央服务器…"); io.execute(() -> { Exception bad=null; JSONObject value=null; try { value=job.go(); } catch (Exception e) { bad=e; } final Exception error=bad; final JSONObject success=value; runOnUiThread(() -> { if(isDestroyed()||isFinishing()) return; busy=false; if(seen!=revision) return; if(error!=null) failed(error); else { note="中央服务器已确认"; try { done.show(success); } catch(Exception e){ failed(e); } } }); }); }
    /**
     * Maps the HTTP code, or the exception type when there is no code, to one message. A 401
     * clears the session and returns to sign-in; with no token only a hint is shown; otherwise
     * room state is dropped and a retry screen offers reconnect or sign-out.
     */
    private void failed(Exception cause) { stream.clear(); int code = cause instanceof Service.Status ? ((Service.Status)cause).code : 0;
        String text = code==401?"登录失败、会话过期或账号已停用" : code==403||code==404?"房间不可访问：可能已停用或成员资格已撤销" : code==409?"账号已被注册" : code==422?"字段格式不正确" : code==429?"尝试过于频繁，请稍后重试" : code==503?"数据库或服务暂不可用" : cause instanceof SocketTimeoutException ? "请求超时，请重试" : "连接失败，请检查地址、网络和证书";
        note=text; if(code==401){ reset(); auth(false); } else if(token.isEmpty()) hint(text); else { room=null; roomId=""; found=null; home=null; screen("retry","连接状态"); label(text,17); button("重新连接",this::loadHome); button("退出账号",this::logout); } }
    /**
     * A package that cannot find its own info is treated as impossible and turned into an
     * unchecked exception.
     */
    private String versionName() { try { return getPackageManager().getPackageInfo(getPackageName(),0).versionName; } catch(PackageManager.NameNotFoundException e){ throw new IllegalStateException(e); } }
    /**
     * The Service constructor checks the origin and CA, and only if it succeeds are the session
     * reset and the preferences written with commit, which saves synchronously before sign-in
     * opens.
     */
    private void connection() { screen("connection","天發 · 服务器设置"); label("HTTPS 来源地址",15); EditText origin=field("服务器地址",pref.getString("origin",""),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI); label("私有机构 CA（可选）",15); EditText ca=field("CA 公钥证书 Base64",pref.getString("ca",""),InputType.TYPE_CLASS_TEXT); label("公网可信证书留空。私有证书仅用于当前服务器。",13); button("保存连接", () -> { try { Service next = new Service(origin.getText().toString(), ca.getText().toString()); reset(); api=next; pref.edit().putString("origin",next.origin).putString("ca",ca.getText().toString().trim()).commit(); note="服务器地址已保存"; auth(false); } catch(Exception e){ hint("地址或 CA 无效，请检查 HTTPS 地址及证书"); } }); }
    /**
     * One builder serves both sign-in and registration; signUp adds the confirm field and changes
     * the endpoint and labels.
     */
    private void auth(boolean signUp) {
        screen(signUp ? "register" : "login", signUp ? "注册手机账号" : "用户登录"); root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xff211f1b,0xff151515,0xff111111})); body.setPadding(dp(24),dp(28),dp(24),dp(14));
        TextView product=label("天發",32); product.setLetterSpacing(.18f); product.setGravity(Gravity.CENTER); product.setPadding(0,dp(16),0,dp(14)); product.setTextColor(gold); product.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        TextView service=label(api.origin,13); service.setGravity(Gravity.CENTER); service.setTextColor(Color.WHITE);
        EditText login=field("登录账号","",InputType.TYPE_CLASS_TEXT), password=field("密码","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD), confirm=signUp?field("确认密码","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD):null;
        EditText[] fields={login,password,confirm}; for(EditText item:fields) if(item!=null){ item.setPadding(dp(18),0,dp(12),0); item.setBackground(round(panel,10)); LinearLayout.LayoutParams layout=(LinearLayout.LayoutParams)item.getLayoutParams(); layout.bottomMargin=dp(8); item.setLayoutParams(layout);}
        TextView tip=label("账号 3–48 位字母、数字或下划线，密码 12–128 字符。",13); tip.setTextColor(Color.WHITE);
        // Checks the account against 3–48 letters, digits or underscores and the password for
        // 12–128 characters, then clears the password fields before sending. Registration returns
        // to sign-in; sign-in stores the returned token under aad() before loading home.
        Button submit=button(signUp?"提交注册":"登录", () -> { final String account=login.getText().toString().trim(), secret=password.getText().toString(); if(!account.matches("[a-zA-Z0-9_]{3,48}")||secret.length()<12||secret.length()>128) { hint("请检查账号及密码长度"); return; } if(signUp&&!secret.equals(confirm.getText().toString())) { hint("两次密码不一致"); return; } password.setText(""); if(confirm!=null) confirm.setText(""); request(()->api.call("POST",signUp?"/auth/register":"/mobile/login",obj("login",account,"password",secret),""), value -> { if(signUp){ note="注册成功，请登录"; auth(false); } else { final String session=value.getString("token"); vault.set(session,aad()); token=session; loadHome(); } }); });
        submit.setTextColor(backdrop); submit.setBackground(round(gold,10));
        Button alternate=button(signUp?"已有账号，去登录":"注册新账号",() -> auth(!signUp)); alternate.setBackground(round(panel,10)); button("服务器设置",this::connection);
    }

    /**
     * Only the chat screen with a game open is saved, so recover() can reopen exactly that game.
     */
    @Override protected void onSaveInstanceState(Bundle saved) { super.onSaveInstanceState(saved); if(!game.isEmpty()&&page.equals("chat")){ saved.putString("room",roomId); saved.putString("game",game); } }
    /**
     * Reloads home and reopens the saved room only if it is still available and joined, then
     * reopens the saved game only if it is still enabled. When the game is gone it stops at the
     * room screen, and when the room is gone at the lobby. The nested request works because busy
     * is already cleared when the outer Done runs.
     */
    private void recover(Bundle saved) { screen("retry","验证登录状态"); if(saved!=null&&saved.containsKey("room")) { final String wantedRoom=saved.getString("room",""), wantedGame=saved.getString("game",""); request(() -> api.call("GET","/mobile/home",null,token), value -> { home=value; JSONArray rooms=value.getJSONArray("rooms"); for(int i=0;i<rooms.length();i++){ JSONObject item=rooms.getJSONObject(i); if(wantedRoom.equals(item.optString("room_id")) && item.optBoolean("available") && "joined".equals(item.optString("state"))) { roomId=wantedRoom; request(() -> api.call("GET","/rooms/"+wantedRoom+"/mobile",null,token), joinedRoom -> { room=joinedRoom; for(int j=0;j<games().length();j++){ JSONObject selected=games().getJSONObject(j); if(wantedGame.equals(selected.optString("code"))){ openGame(selected); return; } } roomScreen(); }); return; } } lobby(); }); } else loadHome(); }
    /**
     * Leaves any game first, then replaces home and clears the room only after a successful reply.
     */
    private void loadHome() { lastCommand=""; gameTitle=""; game=""; stream.clear(); request(() -> api.call("GET","/mobile/home",null,token), value -> { home=value; room=null; roomId=""; found=null; lobby(); }); }
    /**
     * An unavailable room shows as unusable unless it is blocked, which shows as revoked. Other
     * states map to pending, invited, or joined when available.
     */
    private String state(JSONObject item) { if(!item.optBoolean("available")&&!"blocked".equals(item.optString("state"))) return "房间不可用"; switch(item.optString("state")) { case "blocked": return "已撤销"; case "pending": return "审核中"; case "invited": return "审核通过"; default: return item.optBoolean("available")?"已加入":"房间不可用"; } }
    private void lobby() { numberLobby(false); }
    private void lookupPage() { numberLobby(true); }
    /**
     * One lobby builder for two entries: lookup only changes the page id and focuses the number
     * field at the end. The header title is the last child that screen() added, here reused for
     * name and account.
     */
    private void numberLobby(boolean lookup) { final JSONObject profile=home.optJSONObject("profile"); final String account=profile.optString("login_key"); screen(lookup?"lookup":"home","我的房间"); body.setPadding(dp(16),dp(30),dp(16),dp(10)); header.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,dp(75))); root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xff292620,0xff201f1d,0xff181818,backdrop}));
        TextView title=(TextView)header.getChildAt(header.getChildCount()-1); title.setSingleLine(false); title.setTextSize(15); title.setText(profile.optString("display_name")+"\n"+account); title.setContentDescription("我的房间");
        // The input filter caps the room number at 8 characters.
        chip(header,"个人设置",  "个人中心",this::profile,false); chip(header,"退出","退出账号",this::logout,false); LinearLayout actions=strip(false); chip(actions,"房间号","输入数字房号",this::lookupPage,true); chip(actions,"推荐码","推荐码",()->hint("推荐码准入尚未接入"),true); EditText search=field("6 或 8 位数字房号","",InputType.TYPE_CLASS_NUMBER); search.setGravity(Gravity.CENTER); search.setLetterSpacing(.22f); search.setBackground(round(panel,10)); search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)}); LinearLayout.LayoutParams searchLayout=new LinearLayout.LayoutParams(MATCH_PARENT,dp(42)); searchLayout.setMargins(dp(19),dp(40),dp(19),dp(12)); search.setLayoutParams(searchLayout);
        // Accepts exactly 6 or 8 digits before asking the server, then shows a preview whose
        // button reads open join or apply, based on the admission value.
        TextView placeholder=label("需要审核的房间，可在房间记录查看申请进度。",13); placeholder.setGravity(Gravity.CENTER_VERTICAL); placeholder.setMinHeight(dp(73)); placeholder.setTextColor(Color.WHITE); Button find=button("进入房间",() -> { final String number=search.getText().toString().trim(); if(!number.matches("(?:[0-9]{6}|[0-9]{8})")) { hint("请输入 6 或 8 位数字房号"); return; } request(() -> api.call("POST","/mobile/lookup",obj("number",number),token), value -> { found=value; screen("preview","房间信息"); label(found.optString("title"),21); label("房号 "+found.optString("number"),16); button("open".equals(found.optString("admission"))?"加入开放房间":"提交入房申请",() -> join(number)); button("返回房间列表",this::loadHome); }); }); find.setTextColor(backdrop); find.setContentDescription("查询房间"); find.setBackground(round(gold,22)); LinearLayout.LayoutParams findLayout=new LinearLayout.LayoutParams(MATCH_PARENT,dp(54)); findLayout.setMargins(dp(14),dp(7),dp(14),dp(14)); find.setLayoutParams(findLayout);
        LinearLayout tabs=strip(false); chip(tabs,"房间记录","房间记录",()->{favoritesOnly=false; lobby();},true); chip(tabs,"收藏","收藏",()->{favoritesOnly=true; lobby();},true); chip(tabs,"全部","全部房间",()->{favoritesOnly=false; lobby();},true); JSONArray rooms=home.optJSONArray("rooms"); int shown=0;
        // The favourite key joins origin, account and room id, so favourites are kept per server
        // and per account. Enter and favourite controls appear only for available joined rooms,
        // and a confirm button only for available invited ones.
        for(int i=0; rooms!=null && i<rooms.length(); i++) { JSONObject item=rooms.optJSONObject(i); final String id=item.optString("room_id"), number=item.optString("number"), key="favorite:"+api.origin+":"+account+":"+id; final boolean favorite=pref.getBoolean(key,false); if(!favoritesOnly||favorite){ shown++; label((item.isNull("title")?"房间关系":item.optString("title"))+"  ·  "+state(item),17); if(!item.isNull("number")) label("房号 "+number,14); if(item.optBoolean("available")&&"joined".equals(item.optString("state"))){ LinearLayout row=strip(false); chip(row,"进入 "+number,"进入 "+number,()->enter(id),true); chip(row,favorite?"★":"☆",favorite?"移出收藏":"收藏房间",()->{ pref.edit().putBoolean(key,!favorite).apply(); lobby(); },false); } if(item.optBoolean("available")&&"invited".equals(item.optString("state"))) button("确认加入 "+number,()->join(number)); } }
        if(shown==0) label(favoritesOnly?"暂无收藏的授权房间":"暂无已加入的房间或申请",15);
        // Focus is requested last, after the layout is complete, so the cursor lands at the end of
        // the number field.
        LinearLayout foot=strip(true); chip(foot,"刷新","刷新房间与审核状态",this::loadHome,true); chip(foot,"通知","系统通知",this::notifications,true); chip(foot,"我的","个人中心",this::profile,true); if(lookup){ search.requestFocus(); search.setSelection(search.length()); } }
    /**
     * Enters the room at once when the server says joined; any other state, such as pending
     * review, returns to the refreshed lobby.
     */
    private void join(String number) { request(() -> api.call("POST","/rooms/join",obj("number",number),token), value -> { if("joined".equals(value.optString("state"))) enter(value.getString("roomId")); else loadHome(); }); }
    /**
     * The stream is cleared only when switching to a different room. The room screen opens once
     * the room JSON has loaded.
     */
    private void enter(final String selected) { if(!selected.equals(roomId)) stream.clear(); room=null; roomId=selected; screen("loading","正在读取房间"); request(() -> api.call("GET","/rooms/"+selected+"/mobile",null,token), value -> { room=value; stream.set(api,token,selected); roomScreen(); }); }
    /**
     * Clears the current game and points the stream at the room alone before building the lobby of
     * game cards.
     */
    private void roomScreen() { lastCommand=""; gameTitle=""; game=""; stream.set(api,token,roomId); screen("room","彩票大厅");header.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,dp(59)));body.setPadding(dp(20),dp(10),dp(20),dp(6));root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xff292620,0xff201f1d,0xff181818,backdrop})); TextView info=new TextView(this); info.setText(room.optString("title")+"\n房号 "+room.optString("number")); info.setTextSize(12); header.addView(info); chip(header,"换房","切换房间",this::loadHome,false); info.setContentDescription(room.optString("title")); info.setTextColor(Color.WHITE); roomNotice=label("",15); roomNotice.setMaxLines(2);roomNotice.setEllipsize(TextUtils.TruncateAt.END);roomNotice.setGravity(Gravity.CENTER);roomNotice.setMinHeight(dp(30)); roomNotice.setContentDescription("房间公告");roomNotice.setBackground(round(panel,6));roomNotice.setOnClickListener(v->subRoom("notice","房间公告"));
        JSONArray list=games(); if(list.length()==0) label("本房暂无已启用的彩票彩种",15);
        // The card glyph is picked from the title text, and the first card gets a different icon
        // colour.
        for(int i=0;i<list.length();i++){ JSONObject selectedGame=list.optJSONObject(i); if(selectedGame==null) continue; String label=selectedGame.optString("title"); roomCard(label.contains("艇")?"艇":label.contains("赛车")?"车":"彩", label,label, drawText(selectedGame.optString("code")),i==0?0xff79643e:0xff645336,()->openGame(selectedGame)); } renderMessages(); roomFooter(); }
    /**
     * Each kind adds its own content, then all of them get a return button. Leaving the room asks
     * for confirmation, then deletes the membership and reloads home.
     */
    private void subRoom(String kind,String title) { screen(kind,title); if(kind.equals("notice")){chatLines=label("",16);chatStatus=label("",13);renderMessages();button("读取更早公告记录",stream::older);} if(kind.equals("members")){ label("已加入成员 "+room.optInt("members")+" 人",18); label("我的成员状态：已加入",15);} if(kind.equals("faq")){ JSONArray items=room.optJSONArray("faq"); if(items==null||items.length()==0) label("本房间暂无常见问题",16); for(int i=0;items!=null&&i<items.length();i++){ JSONObject row=items.optJSONObject(i); label(row.optString("title"),18); label(row.optString("body"),16); } } if(kind.equals("settings")){ label("房号 "+room.optString("number"),16); label("准入方式："+("open".equals(room.optString("admission"))?"开放加入":"管理员审核"),16); button("常见问题",()->subRoom("faq","常见问题")); button("房间成员",()->subRoom("members","房间成员")); button("退出当前房间",()->new AlertDialog.Builder(this).setMessage("确认退出当前房间？").setNegativeButton("取消",null).setPositiveButton("确定退出",(dialog,which)->request(()->api.call("DELETE","/rooms/"+roomId+"/membership/me",null,token),done->loadHome())).show()); } button("返回房间",this::roomScreen); }
    /**
     * done.show runs first because it calls screen(), which clears financePath, financeView and
     * financeSnapshot; setting them afterwards keeps them for refreshFinance. If done throws, they
     * stay cleared.
     */
    private void showFinance(String path, Done done, JSONObject value) throws Exception { done.show(value); financePath=path; financeView=done; financeSnapshot=value.toString(); }
    private void loadFinance(String path, Done done) { request(() -> api.call("GET",path,null,token), value->showFinance(path,done,value)); }
    /**
     * Only refetches a finance screen the user is on, and drops the reply if the screen, path or
     * token changed. When the text differs it redraws; on the wallet page, text typed into the
     * focused field is copied back into every EditText in body after the rebuild.
     */
    private void refreshFinance() { refreshWalletStats(); if (!foreground||busy||refreshingFinance||financeView==null) return; final int seen=revision; final String path=financePath,reference=token; final Service current=api; final Done done=financeView; refreshingFinance=true; io.execute(() -> { Exception bad=null; JSONObject value=null; try { value=current.call("GET",path,null,reference); } catch(Exception e){bad=e;} final Exception error=bad; final JSONObject fresh=value; runOnUiThread(() -> { refreshingFinance=false; if (isDestroyed()||!foreground||busy||seen!=revision||!reference.equals(token)||!path.equals(financePath)) return; if(error!=null){ if(error instanceof Service.Status&&((Service.Status)error).code<500) failed(error); else hint("连接中断，资金状态待核"); return; } try { if(!financeSnapshot.equals(fresh.toString())) { View focused=getCurrentFocus(); String text=focused instanceof EditText ? ((EditText)focused).getText().toString() : null; showFinance(path,done,fresh); if(text!=null&&page.equals("wallet")) for(int i=0;i<body.getChildCount();i++) if(body.getChildAt(i) instanceof EditText) ((EditText)body.getChildAt(i)).setText(text); } if(note.equals("连接中断，资金状态待核")) hint("中央服务器已确认"); } catch(Exception e){failed(e);} }); }); }
    private void wallet() {
        // "pending" is the preference key of a credit request kept locally until the server has answered it
        final String path="/rooms/"+roomId+"/test-wallet", pending="unsent:"+aad()+"\n"+home.optJSONObject("profile").optString("login_key")+"\n"+roomId;
        // The pending key combines aad(), the account and the room, so a saved credit draft
        // belongs to one server, user and room.
        loadFinance(path,value->{ screen("wallet",game.isEmpty()?"测试积分":"钱包");
            // Inside a game the wallet splits into credit and debit tabs; from the room both
            // buttons are shown.
            if(!game.isEmpty()){ LinearLayout side=strip(false); chip(side,"上分","上分",()->{creditTab=true;wallet();},true); chip(side,"下分","下分",()->{creditTab=false;wallet();},true); }
            walletHeader(true); walletFunds=label("正在读取余额",18); LinearLayout records=strip(false); for(String name:new String[]{"orders","requests","ledger"}) chip(records,recordName(name),recordName(name),()->walletRecords(name,"","",Collections.emptyList()),true);
            button("收款方式",()->{screen("records","收款方式");label("本房本人可用方式待核对",16);button("返回钱包",this::wallet);});
            LinearLayout top=strip(false); for(String name:new String[]{"福利报表","红包报表"}) chip(top,name,name,()->{screen("records",name);if(name.equals("红包报表"))label("积分、红包数量待核对",16);label("记录字段　类型、日期、金额、余额"+(name.equals("红包报表")?"、备注":""),15);label("本人记录待核对",16);button("返回钱包",this::wallet);},true);
            // When a draft is saved, the user sees it and may resubmit it with the same requestId
            // instead of starting a new one.
            EditText credit=field("积分数量","",InputType.TYPE_CLASS_NUMBER); String saved=pref.getString(pending,""); if(saved.isEmpty()){ if(game.isEmpty()||creditTab) button("申请充值测试积分",()->creditRequest(path,pending,credit,"credit")); if(game.isEmpty()||!creditTab) button("申请提现测试积分",()->creditRequest(path,pending,credit,"debit")); } else { JSONObject draft=new JSONObject(saved); label("等待确认："+("credit".equals(draft.getString("direction"))?"充值 ":"提现 ")+draft.getInt("units"),16); button("核对上次提交",()->submitCredit(path,pending,draft)); }
            // Each entry shows direction, units and state; any state other than approved or
            // rejected reads as pending review.
            button("返回房间",this::backToGame); JSONArray entries=value.getJSONArray("entries"); for(int i=0;i<entries.length();i++){ JSONObject row=entries.getJSONObject(i); String state=row.getString("state"); label(("credit".equals(row.getString("direction"))?"充值 ":"提现 ")+row.getInt("units")+" · "+("approved".equals(state)?"已批准":"rejected".equals(state)?"已驳回":"待审核"),15); } }); }
    private String recordName(String kind){return kind.equals("orders")?"游戏记录":kind.equals("requests")?"申请记录":"积分账变";}
    private String stateName(String state){return "pending".equals(state)?"待审核":"approved".equals(state)?"已批准":"rejected".equals(state)?"已驳回":"accepted".equals(state)?"已受理":"cancelled".equals(state)?"已撤单":"settled".equals(state)?"已结算":"reversed".equals(state)?"已冲正":"未知状态";}
    /**
     * Parses a UTC time with milliseconds and prints it in the device time zone; text that does
     * not parse is returned unchanged.
     */
    private String recordTime(String value){ SimpleDateFormat input=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.ROOT); input.setTimeZone(TimeZone.getTimeZone("UTC")); try { SimpleDateFormat output=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA); return output.format(input.parse(value)); } catch(ParseException e){ return value; } }
    /**
     * before is a stack of page cursors, and only its top is sent. Starting from [], next with c1
     * gives [c1], next with c2 gives [c1,c2], and previous pops back to [c1]. Changing a filter
     * starts again from an empty stack.
     */
    private void walletRecords(String kind,String game,String filter,List<String> before){ Uri.Builder query=new Uri.Builder(); if(!game.isEmpty()) query.appendQueryParameter("game",game); if(!filter.isEmpty()) query.appendQueryParameter(kind.equals("ledger")?"kind":"state",filter); if(!before.isEmpty()) query.appendQueryParameter("before",before.get(before.size()-1));
        // The game filter puts an all-games entry with an empty code at index 0, and the chip
        // shows the title of the code now selected.
        loadFinance("/rooms/"+roomId+"/test-wallet/"+kind+query.toString(),value->{ screen("records",recordName(kind)); LinearLayout top=strip(false); if(kind.equals("orders")){ JSONArray options=value.getJSONArray("games"); String[] ids=new String[options.length()+1], names=new String[ids.length]; ids[0]=""; names[0]="全部彩种"; int selected=0; for(int i=1;i<ids.length;i++){ JSONObject option=options.getJSONObject(i-1); ids[i]=option.getString("code"); names[i]=option.getString("title"); if(ids[i].equals(game)) selected=i; } chip(top,names[selected],"筛选彩种",()->new AlertDialog.Builder(this).setTitle("选择彩种").setItems(names,(dialog,index)->walletRecords(kind,ids[index],filter,Collections.emptyList())).show(),true); }
              // The chip label is found with indexOf(filter); filter only ever comes from the same
              // values array or the empty default, so the index is valid.
              boolean ledger=kind.equals("ledger"); String[] values=ledger?new String[]{"","credit","debit","order","cancel","settle","reverse","rebate","commission"}:kind.equals("orders")?new String[]{"","accepted","cancelled","settled","reversed"}:new String[]{"","pending","approved","rejected"}, names=ledger?new String[]{"全部类型","上分到账","下分扣除","游戏扣分","撤单退分","结算返还","结算冲正","彩票回水入账","代理返佣入账"}:kind.equals("orders")?new String[]{"全部状态","已受理","已撤单","已结算","已冲正"}:new String[]{"全部状态","待审核","已批准","已驳回"}; chip(top,names[Arrays.asList(values).indexOf(filter)],ledger?"筛选类型":"筛选状态",()->new AlertDialog.Builder(this).setTitle(ledger?"选择类型":"选择状态").setItems(names,(dialog,index)->walletRecords(kind,game,values[index],Collections.emptyList())).show(),true);
              // Every row must carry kind, amount and at; a missing key throws and request() sends
              // it to failed().
              JSONArray items=value.getJSONArray("items"); if(items.length()==0) label("暂无符合条件的记录",16); for(int i=0;i<items.length();i++){ JSONObject row=items.getJSONObject(i); String kindValue=row.getString("kind"); long units=row.getLong("amount");
                  // An order shows each selection with its rate from the snapshot. The payout and
                  // net lines appear only for g5 orders in the 冠军 position with a net value, and
                  // net gets a plus sign when positive.
                  if(kind.equals("orders")){ label(row.getString("gameTitle")+" · "+stateName(row.getString("state")),17); label(row.getString("position")+" · "+TextUtils.join("、",jsonStrings(row.getJSONArray("selections")))+" · 每项 "+row.getInt("units")+" 积分",14); JSONObject snapshot=row.optJSONObject("oddsSnapshot"); if(snapshot==null) label("赔率快照：未记录",13); else { ArrayList<String> odds=new ArrayList<>(); for(String pick:jsonStrings(row.getJSONArray("selections"))) odds.add(pick+" "+snapshot.getString(pick)); label("受理赔率 v"+row.getInt("termsRevision")+" · "+TextUtils.join("、",odds),14);} label("合计 "+units+" 测试积分",15); label(row.isNull("period")?"期号未记录":"期号 "+row.getString("period"),13); if(row.has("payout")) label("订单 "+row.getString("id"),13); if("g5".equals(row.optString("game"))&&"冠军".equals(row.optString("position"))&&!row.isNull("net")){ long net=row.getLong("net"); label("结算返还 "+row.getString("payout")+" · 净输赢 "+(net>0?"+":"")+net,15); if("cancelled".equals(row.optString("state"))) label("撤单退款 "+row.getString("refund"),14); if("reversed".equals(row.optString("state"))) label("结算冲正 "+row.getString("reversal"),14); }
                  } else if(ledger){ int at=Arrays.asList(values).indexOf(kindValue); String name=at>0?names[at]:"其他账变"; label(name+"　"+(units>0?"+":"")+units+" 测试积分",17); if(kindValue.equals("order")) label(row.getString("gameTitle"),14); if(kindValue.equals("commission")){label("佣金明细 "+row.getString("commissionLine"),13);label("账变 "+row.getString("id"),13);} if(kindValue.equals("rebate")){label("回水明细 "+row.getString("rebateDetail"),13);label("账变 "+row.getString("id"),13);} }
                  else { label((kindValue.equals("credit")?"上分 ":"下分 ")+units+" · "+stateName(row.getString("state")),17); label("申请编号 "+row.getString("id"),13); }
                  // Every record type ends with its formatted time and a divider.
                  label(recordTime(row.getString("at")),13); View line=new View(this); line.setBackgroundColor(0xff45413a); body.addView(line,new LinearLayout.LayoutParams(MATCH_PARENT,dp(1))); }
              // Previous drops the top cursor and next pushes the server's next value; the next
              // button is hidden when next is null.
              if(!before.isEmpty()) button("上一页",()->walletRecords(kind,game,filter,before.subList(0,before.size()-1))); if(!value.isNull("next")) button("下一页",()->{List<String> next=new ArrayList<>(before); next.add(value.optString("next")); walletRecords(kind,game,filter,next);}); button("返回钱包",this::wallet); }); }
    /**
     * Copies a JSON array into strings; a non-string element makes getString throw.
     */
    private String[] jsonStrings(JSONArray input) throws JSONException{String[] out=new String[input.length()]; for(int i=0;i<out.length;i++) out[i]=input.getString(i); return out;}
    /**
     * Accepts 1 to 7 digits without a leading zero, up to 1000000, so 1000001 passes the pattern
     * but is refused. The draft with a fresh requestId is committed before sending, so if the app
     * stops mid-request the wallet later shows it for resubmission.
     */
    private void creditRequest(String path,String pending,EditText units,String direction){ if(!units.getText().toString().matches("[1-9][0-9]{0,6}")||Integer.parseInt(units.getText().toString())>1000000){hint("输入 1 至 1000000 的整数");return;} try{JSONObject draft=obj("direction",direction,"requestId",UUID.randomUUID().toString()); draft.put("units",Integer.parseInt(units.getText().toString())); if(!pref.edit().putString(pending,draft.toString()).commit()){hint("无法保存提交编号，请重试");return;} submitCredit(path,pending,draft);}catch(JSONException e){hint("申请格式错误");} }
    /**
     * A 409 or 422 drops the draft and becomes an error object, so Done shows the message instead
     * of failed(). Other errors keep the draft for a later retry with the same requestId, and
     * success removes it.
     */
    private void submitCredit(String path,String pending,JSONObject draft){ request(()->{try{return api.call("POST",path,draft,token);}catch(Service.Status status){if(status.code==409||status.code==422){pref.edit().remove(pending).commit();return obj("error","余额不足或申请冲突，请核对历史");}throw status;}},result->{pref.edit().remove(pending).commit();if(result.has("error")){screen("wallet","测试积分");label(result.getString("error"),16);button("查看余额",this::wallet);}else wallet();}); }
    /**
     * Lists the enabled games with their latest draw; picking one closes the dialog and opens that
     * game's chat.
     */
    private void chooseGame() { JSONArray options=games(); LinearLayout content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); ScrollView scroller=new ScrollView(this); scroller.addView(content); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("切换游戏").setView(scroller).setNegativeButton("取消",null).create();
        for(int i=0;i<options.length();i++){ JSONObject item=options.optJSONObject(i); String label=item.optString("title"); TextView row=new TextView(this); row.setText(label+"\n"+drawText(item.optString("code"))); row.setContentDescription(label); row.setTextSize(16); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(18),0,dp(8),0); content.addView(row,new LinearLayout.LayoutParams(MATCH_PARENT,dp(76))); row.setOnClickListener(view->{ dialog.dismiss(); openGame(item); }); }
        // Placed at the right edge, 304dp wide or the screen width if narrower; the window is
        // adjusted after show().
        dialog.show();Window window=dialog.getWindow();if(window!=null){window.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);window.setLayout(Math.min(dp(304),getResources().getDisplayMetrics().widthPixels),WRAP_CONTENT);} }
    /**
     * Conflict, unavailable and legacy win over stale; only ok with no stale flag reads as read
     * from source.
     */
    private String drawStatus(String value, boolean stale) { if(value.equals("conflict")) return "来源结果冲突"; if(value.equals("unavailable")) return "来源中断"; if(value.equals("legacy")) return "旧快照待复核"; if(stale||value.equals("stale")) return "上次读取"; return value.equals("ok")?"来源已读取":"来源待核"; }
    private void publicDraw() { drawHistory("",1); }
    /**
     * Rejects dates not shaped YYYY-MM-DD. Game and room are captured, and the reply is ignored if
     * the user switched either while it was loading.
     */
    private void drawHistory(String date, int page) { if(!date.isEmpty()&&!date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")){hint("日期格式 YYYY-MM-DD");return;} final String game=this.game, source=roomId; request(() -> api.call("GET","/rooms/"+source+"/games/"+game+"/draws?page="+page+(date.isEmpty()?"":"&date="+date),null,token), value -> { if(!this.game.equals(game) || !roomId.equals(source)) return; showDrawHistory(value,date,page,date); }); }
    /**
     * Records date, page and reply text for the heartbeat. The period line is shown only for open
     * or closed timing; any other state shows a pending or source-lost message.
     */
    private void showDrawHistory(JSONObject value,String date,int page,String query) { drawDate=date; drawPage=page; drawLast=value.toString(); screen("drawHistory",gameTitle+" · 开奖历史"); label(drawStatus(value.optString("status"),false)+"　最近更新 "+(value.isNull("checked")?"—":value.optString("checked")),14); JSONObject timing=value.optJSONObject("timing"); String phase=timing==null?"unverified":timing.optString("state"); if(phase.equals("open")||phase.equals("closed")) { label("当前期 "+timing.optString("period")+" · "+(phase.equals("open")?"已开盘":"已封盘"),16); label("封盘 "+timing.optString("closes")+"　开奖 "+timing.optString("draws_at"),13); } else label(phase.equals("unavailable")?"来源失效，暂停受理":"当前期及开封盘时间待核",14);
        // query is separate from date so a heartbeat redraw keeps the text the user typed rather
        // than the applied date.
        drawFilter=field("来源日期 YYYY-MM-DD",query,InputType.TYPE_CLASS_DATETIME); button("查询开奖", () -> drawHistory(drawFilter.getText().toString().trim(),1)); label("第 "+page+" 页",14); JSONArray rows=value.optJSONArray("items"); if(rows==null||rows.length()==0) label("该日期暂无可核对的开奖",14); for(int i=0;rows!=null&&i<rows.length();i++){JSONObject row=rows.optJSONObject(i); if(row!=null) label(row.optString("period")+"期　"+(row.optBoolean("conflict")?"结果冲突待核":TextUtils.join(" ",toList(row.optJSONArray("numbers"))))+"\n"+row.optString("opened")+"（来源时间）",15);} if(page>1) button("上一页",()->drawHistory(date,page-1)); if(value.optBoolean("more")) button("下一页",()->drawHistory(date,page+1)); button("刷新开奖",()->drawHistory(date,page)); button("返回频道",this::backToGame); }
    private List<String> toList(JSONArray value) { List<String> out=new ArrayList<>(); if(value!=null) for(int i=0;i<value.length();i++) out.add(value.optString(i)); return out; }
    /**
     * Only g0, g2 and g5 have an option panel; other games get a notice and a return button.
     */
    private void optionPanel() { note=""; screen("options",gameTitle); gameHeader(); if (!game.equals("g2") && !game.equals("g0") && !game.equals("g5")) { label("本游戏的选项页面待核验",15); button("返回群聊",this::backToGame); return; }
        // The GameOptions view takes the scroll view's slot in root. A submit is refused while a
        // command is pending; a non-null stream.pending after send is taken as accepted, which
        // returns to chat, otherwise the stream status is shown.
        int index = root.indexOfChild(scroll); root.removeView(scroll); GameOptions options = new GameOptions(this, game, new GameOptions.Actions(){ public void back(){note="";backToGame();} public void note(String value){hint(value);} public void submit(String command){if(stream.pending!=null){hint("上一条指令等待确认");return;} stream.send(command,shownPeriod); if(stream.pending!=null){lastCommand=command;note="";chatPage();}else hint(stream.status);} });
        root.addView(options,index,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); }
    /**
     * Reads g5Timing from the room. shownPeriod is set only while open, so commands sent while
     * closed or unverified carry an empty period.
     */
    private void updatePhase() { if(phaseLabel == null) return; JSONObject timing = room == null ? null : room.optJSONObject("g5Timing"); String state = timing == null ? "unverified" : timing.optString("state");
        shownPeriod = state.equals("open") ? timing.optString("period", "") : "";
        phaseLabel.setText(!shownPeriod.isEmpty()?"当前期 "+shownPeriod+" · 已开盘":state.equals("closed")?"当前期 "+timing.optString("period")+" · 已封盘":"当前期待核"); }
    /**
     * Adds two stat columns to the header with placeholders; statistics fill them asynchronously.
     */
    private void walletHeader(boolean detailed) { for(int item=0; item<2; item++){ TextView stat=new TextView(this); stat.setTextSize(11); stat.setTextColor(Color.WHITE); stat.setPadding(dp(4),0,dp(4),0); header.addView(stat); if(item==0){statsLeft=stat; stat.setText("账面积分　…\n累计输赢　…");} else { statsRight=stat; stat.setText("流水　口径待确认\n回水　…");}} if(detailed) statsDetails=label("正在读取本人统计",13); refreshWalletStats(); }
    /**
     * Skips when there are no stat views, a fetch for this view is running, or the app is
     * backgrounded. The reply is dropped if the screen replaced statsLeft or the room or token
     * changed, and also when its room field names another room.
     */
    private void refreshWalletStats() { if(statsLeft==null||statsLeft==readingStats||!foreground) return; final String source=roomId,reference=token; final Service current=api; final TextView view=statsLeft; readingStats=view; statsIO.execute(() -> { Exception bad=null; JSONObject value=null; try { value=current.call("GET","/rooms/"+source+"/test-wallet/statistics",null,reference); } catch(Exception e){bad=e;} final Exception error=bad; final JSONObject data=value; runOnUiThread(() -> { if(readingStats==view) readingStats=null; if(isDestroyed()||!foreground||statsLeft!=view||!source.equals(roomId)||!reference.equals(token)) return; if(error!=null){ statsRight.setText("流水　口径待确认\n回水　待核"); view.setText("账面积分　待核\n累计输赢　待核"); if(walletFunds!=null) walletFunds.setText("余额待核"); if(statsDetails!=null) statsDetails.setText("连接中断，资金状态待核"); if(error instanceof Service.Status&&((Service.Status)error).code<500) failed(error); return; } if(!source.equals(data.optString("room"))) return; view.setText("账面积分　"+data.optString("balance")+"\n累计输赢　"+data.optString("net")); statsRight.setText("流水　口径待确认\n回水　"+(data.isNull("rebate")?"暂不可用":data.optString("rebate"))); if(walletFunds!=null) walletFunds.setText("余额 "+data.optString("balance")+"  ·  待审冻结 "+data.optString("reserved")); if(statsDetails!=null) statsDetails.setText("毛受理 "+data.optString("gross")+" · 撤单退款 "+data.optString("refunded")+" · 有效受理 "+data.optString("effective")+"\n北京时间 "+data.optString("businessDate")+" 当日已结净额 "+data.optString("dayNet")+" · 可用 "+data.optString("available")+"\n统计截止（UTC） "+data.optString("asOf")); }); }); }
    /**
     * The phase label exists only for g5. Both it and the draw strip are inserted just above the
     * scroll view.
     */
    private void gameHeader() { walletHeader(false); if(game.equals("g5")) { phaseLabel=new TextView(this); phaseLabel.setTextColor(ink); phaseLabel.setGravity(Gravity.CENTER); root.addView(phaseLabel,root.indexOfChild(scroll)); updatePhase(); } TextView draw=new TextView(this); draw.setText(drawText(game)); draw.setTextSize(14); draw.setTextColor(ink); draw.setGravity(Gravity.CENTER_VERTICAL); draw.setPadding(dp(14),0,dp(14),0); draw.setBackgroundColor(panel); root.addView(draw,root.indexOfChild(scroll),new LinearLayout.LayoutParams(MATCH_PARENT,dp(88))); }
    private void chatPage() {
        // The right padding of 48dp leaves space for the 40dp tool rail that overlays the message
        // list.
        screen("chat",gameTitle); header.getChildAt(0).setContentDescription("返回房间"); gameHeader(); body.setPadding(dp(8),0,dp(48),dp(8)); chatStatus=label("",12); chatBubbles=new LinearLayout(this); chatBubbles.setOrientation(LinearLayout.VERTICAL); body.addView(chatBubbles);
        // The scroll view is moved into a FrameLayout at its old index so the rail can float over
        // it.
        FrameLayout overlay=new FrameLayout(this); int at=root.indexOfChild(scroll); root.removeView(scroll); root.addView(overlay,at,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); overlay.addView(scroll,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        LinearLayout rail=new LinearLayout(this); rail.setOrientation(LinearLayout.VERTICAL); FrameLayout.LayoutParams railLayout=new FrameLayout.LayoutParams(dp(40),WRAP_CONTENT,Gravity.TOP|Gravity.RIGHT); railLayout.rightMargin=dp(10); railLayout.topMargin=dp(10); overlay.addView(rail,railLayout);
        // The five names and the five actions are parallel arrays, with the position also passed
        // to each GameTool.
        String[] names={"切换游戏","在线客服","开奖网","选项投注","上分下分"}; Runnable[] actions={this::chooseGame,this::supportChat,this::publicDraw,this::optionPanel,this::wallet}; for(int i=0;i<names.length;i++){LinearLayout.LayoutParams tool=new LinearLayout.LayoutParams(dp(40),dp(40)); if(i>0)tool.topMargin=dp(10);rail.addView(new GameTool(this,i,names[i],actions[i]),tool);}
        // The input cannot take focus, so the system keyboard never opens. Tapping it toggles the
        // custom keypad instead, and keypadShown remembers that choice across rebuilds.
        EditText input=field("输入指令","",InputType.TYPE_CLASS_TEXT); input.setFocusable(false); input.setClickable(true); LinearLayout sendBar=new LinearLayout(this); sendBar.setGravity(Gravity.CENTER_VERTICAL); sendBar.setBackgroundColor(panel); body.removeView(input); sendBar.addView(input,new LinearLayout.LayoutParams(0,dp(42),1)); root.addView(sendBar);
        // The keypad visibility is restored from keypadShown, so it survives chatPage rebuilds.
        LinearLayout keypad=new LinearLayout(this); keypad.setOrientation(LinearLayout.VERTICAL); keypad.setBackgroundColor(0xff22211e); root.addView(keypad); keypad.setVisibility(keypadShown?View.VISIBLE:View.GONE); input.setOnClickListener(v->{keypadShown=!keypadShown;keypad.setVisibility(keypadShown?View.VISIBLE:View.GONE);});
        // Sends only when there is text and nothing pending, and clears the input only if the
        // stream kept the command pending.
        chip(sendBar,"发送","发送指令",()->{String text=input.getText().toString(); if(!text.isEmpty()&&stream.pending==null){stream.send(text,shownPeriod); if(stream.pending!=null){lastCommand=text; input.setText("");}}},false).setTextColor(barColor);
        String[][] keys={{"梭哈","取消","上分","查","下分","重复"},{"大","1","2","3","删除"},{"小","4","5","6","龙"},{"单","7","8","9","冠亚"},{"双","/","0","转换","虎"}};
        // Delete removes the last character, repeat restores lastCommand, and the credit and debit
        // keys open the wallet on the matching tab. Any other key appends its label while the
        // input is under 40 characters.
        for(int i=0;i<keys.length;i++){String[] row=keys[i];LinearLayout line=new LinearLayout(this);keypad.addView(line);for(String label:row){Runnable action=()->{String text=input.getText().toString();switch(label){case"删除":if(!text.isEmpty())input.setText(text.substring(0,text.length()-1));break;case"重复":input.setText(lastCommand);break;case"取消":input.setText("");break;case"上分":case"下分":creditTab=label.equals("上分");wallet();break;case"查":historyPage();break;case"梭哈":case"转换":hint("该指令规则待核验");break;default:if(text.length()<40)input.append(label);}};TextView key=chip(line,label,label,action,true);key.setTextColor(ink);key.setBackground(round(panel,4));LinearLayout.LayoutParams layout=(LinearLayout.LayoutParams)key.getLayoutParams();layout.height=dp(40);layout.setMargins(dp(1),dp(1),dp(1),dp(1));}}
        // Retry and discard start hidden or shown by renderMessages, according to whether a
        // message is pending.
        retryMessage=button("重试待发消息",stream::retry); discardMessage=button("取消待发消息",()->{stream.pending=null;stream.status="已取消本地重试";renderMessages();}); renderMessages(); }
    /**
     * Loads older messages at once when no history is cached, so the screen is not empty.
     */
    private void historyPage() { screen("history","历史消息"); chatStatus=label("",14); button("加载更早消息",stream::older); button("返回聊天",this::chatPage); chatLines=label("",16); renderMessages(); if(stream.history.isEmpty()) stream.older(); }
    /**
     * Parses a UTC time with milliseconds and formats the time of day in the device's 12 or 24
     * hour style; unparseable text is shown raw.
     */
    private String messageTime(String value) { SimpleDateFormat input=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.ROOT); input.setTimeZone(TimeZone.getTimeZone("UTC")); try { return DateFormat.getTimeFormat(this).format(input.parse(value)); } catch(ParseException ignored){ return value; } }
    /**
     * A manager's sender name is replaced by the room's chat alias when one is set. The name is
     * then cut to nickLength code points (40 by default), so with limit 3, abcdef becomes abc
     * without splitting a surrogate pair.
     */
    private String visibleSender(JSONObject item) { String value=item.optString("sender"); JSONObject look=room==null?null:room.optJSONObject("presentation"); if(look!=null&&item.optBoolean("manager_sender")&&!look.optString("chatAlias").isEmpty()) value=look.optString("chatAlias"); int limit=look==null?40:look.optInt("nickLength",40); return value.codePointCount(0,value.length())>limit?value.substring(0,value.offsetByCodePoints(0,limit)):value; }
    private void renderMessages() {
        // Retry and discard are shown only while the stream holds a pending message.
        if(retryMessage != null) { int shown = stream.pending == null ? View.GONE : View.VISIBLE; retryMessage.setVisibility(shown); discardMessage.setVisibility(shown); }
        // The status line hides on the chat page only when live and with nothing unread.
        if(chatStatus != null) { chatStatus.setText(stream.status + (stream.unread > 0 ? " · 未读 " + stream.unread : "")); chatStatus.setVisibility(page.equals("chat") && stream.status.equals("实时在线") && stream.unread == 0 ? View.GONE : View.VISIBLE); }
        // The banner notice is whichever has the highest seq, the room's latestNotice or a notice
        // message in the stream.
        JSONObject latestNotice=room==null?null:room.optJSONObject("latestNotice"); for(JSONObject item:stream.messages) if("notice".equals(item.optString("kind"))&&(latestNotice==null||item.optLong("seq")>latestNotice.optLong("seq"))) latestNotice=item; if(roomNotice!=null) roomNotice.setText("房间公告 · "+(latestNotice==null?"暂无已发布公告":latestNotice.optString("text")));
        // A TreeMap keyed by seq removes duplicates and sorts. The notice page merges the latest
        // notice, history and live messages; history uses only history; chat uses only live
        // messages.
        if(chatLines == null && chatBubbles == null) return; TreeMap<Long,JSONObject> ordered = new TreeMap<>(); if(page.equals("notice")&&latestNotice!=null) ordered.put(latestNotice.optLong("seq"),latestNotice); if(page.equals("history")||page.equals("notice")) for(JSONObject item:stream.history) ordered.put(item.optLong("seq"),item); if(!page.equals("history")) for(JSONObject item:stream.messages) ordered.put(item.optLong("seq"),item); StringBuilder output=new StringBuilder();
        // nearBottom is measured before the rebuild so the view follows new messages only if the
        // user was already at the bottom. Chat lists oldest first as bubbles, with the user's own
        // on the right; other pages list newest first as text.
        boolean nearBottom=page.equals("chat")&&(!scroll.canScrollVertically(1)||body.getHeight()-scroll.getHeight()-scroll.getScrollY()<dp(48)); if(chatBubbles!=null) chatBubbles.removeAllViews(); Iterable<JSONObject> rows = page.equals("chat") ? ordered.values() : ordered.descendingMap().values(); for(JSONObject item:rows){ boolean notice=item.optString("kind").equals("notice"); if(page.equals("notice")&&!notice) continue; if(chatBubbles != null) { String name=item.optString("sender"); boolean mine=home!=null&&name.equals(home.optJSONObject("profile").optString("login_key")); LinearLayout block=new LinearLayout(this); block.setOrientation(LinearLayout.VERTICAL); block.setGravity(mine?Gravity.END:Gravity.START); block.setPadding(dp(4),dp(4),dp(4),dp(6)); chatBubbles.addView(block); LinearLayout line=new LinearLayout(this); line.setGravity(Gravity.TOP); block.addView(line,new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT)); TextView avatar=new TextView(this); avatar.setText(name.isEmpty()?"·":name.substring(0,name.offsetByCodePoints(0,1))); avatar.setGravity(Gravity.CENTER); avatar.setTextColor(Color.WHITE); avatar.setBackground(round(mine?barColor:0xff645c4c,18)); LinearLayout.LayoutParams ava=new LinearLayout.LayoutParams(dp(34),dp(34)); ava.setMargins(dp(3),0,dp(3),0); if(!mine) line.addView(avatar,ava); LinearLayout content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setGravity(mine?Gravity.END:Gravity.START); line.addView(content,new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT)); TextView who=new TextView(this); who.setText(visibleSender(item)+"　"+messageTime(item.optString("at"))); who.setTextSize(11); who.setTextColor(muted); content.addView(who); TextView text=new TextView(this); text.setText((notice?"【公告】":"")+item.optString("text")); text.setTextColor(ink); text.setTextSize(16); text.setMaxWidth(getResources().getDisplayMetrics().widthPixels*2/3); text.setPadding(dp(10),dp(7),dp(10),dp(7)); text.setBackground(round(mine?0xff53422b:panel,8)); content.addView(text,new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT)); if(mine) line.addView(avatar,ava); continue; } if(output.length()>0) output.append("\n\n"); output.append(notice?"【公告】":"").append(visibleSender(item)).append(" · ").append(item.optString("at").replace('T',' ').replace("Z"," UTC")).append("\n").append(item.optString("text")); }
        // Scrolls after layout and only if the same scroll view is still on the chat page.
        if(chatLines != null) chatLines.setText(output.length()==0?(page.equals("notice")?"暂无已加载公告":"暂无已加载消息"):output.toString()); if(nearBottom){ final ScrollView target=scroll; target.post(()->{if(target==scroll&&page.equals("chat"))target.fullScroll(View.FOCUS_DOWN);}); }
    }
    /**
     * Lists the lobby rooms with their state and change time; requires home and its rooms array.
     */
    private void notifications() { screen("notifications","系统通知"); label("打开 App 时接收房间消息，返回前台后补齐历史。系统推送尚未接入。",15); JSONArray items=home.optJSONArray("rooms"); if(items.length()==0) label("暂无房间状态记录",15); for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);label((item.isNull("title")?"房间":item.optString("title"))+" · "+state(item),16);label(item.optString("changed_at"),13);} button("返回房间列表",this::loadHome); }
    private void profile() { screen("profile","个人中心"); JSONObject profile=home.optJSONObject("profile");
        LinearLayout card=strip(false); card.setPadding(dp(8),dp(8),dp(8),dp(8)); TextView image=new TextView(this); String name=profile.optString("display_name"); image.setText(name.isEmpty()?"我":name.substring(0,name.offsetByCodePoints(0,1))); image.setGravity(Gravity.CENTER); image.setTextColor(gold); image.setTextSize(23); image.setBackground(round(panel,30)); card.addView(image,new LinearLayout.LayoutParams(dp(52),dp(52))); TextView title=new TextView(this); title.setPadding(dp(12),0,0,0); title.setText(name+"\n账号 "+profile.optString("login_key")); title.setTextColor(Color.WHITE); title.setTextSize(16); card.addView(title);
        // A name must have 1 to 40 UTF-16 characters. The reply replaces home's profile and the
        // page is rebuilt from it.
        EditText nick=field("显示昵称",name,InputType.TYPE_CLASS_TEXT); menuLine("保存昵称","保存昵称",()->{String value=nick.getText().toString().trim(); if(value.isEmpty()||value.length()>40){hint("昵称长度应为 1–40 字符");return;} request(()->api.call("PATCH","/mobile/profile",obj("displayName",value),token),done->{home.put("profile",done);profile();});});
        menuLine("安全设置　›","安全设置",()->{screen("security","安全设置");label("当前会话由服务器验证，退出后需重新登录。",15);menuLine("退出账号","退出账号",this::logout);menuLine("返回个人中心","返回个人中心",this::profile);});
        for(String item:new String[]{"游戏开奖音乐","投注模式","盈利弹窗"}){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(14),0,dp(14),0);row.setBackgroundColor(panel);body.addView(row);TextView label=new TextView(this);label.setText(item+"　未接入");label.setTextColor(muted);label.setGravity(Gravity.CENTER_VERTICAL);row.addView(label,new LinearLayout.LayoutParams(0,dp(46),1));Switch choice=new Switch(this);choice.setEnabled(false);choice.setContentDescription(item+"未接入");row.addView(choice);}
        menuLine("检查版本　›","检查版本",()->new AlertDialog.Builder(this).setTitle("当前版本").setMessage("天發 Android "+versionName()).setPositiveButton("关闭",null).show());
        // The return target depends on whether a room is loaded.
        menuLine("退出登录","退出账号",this::logout); menuLine(room==null?"返回房间列表":"返回房间",room==null?"返回房间列表":"返回房间",()->{if(room==null)loadHome(); else roomScreen();}); }
    /**
     * The token is copied before reset(), so the device is signed out even if the server call
     * fails. busy is set by hand to block taps, and the message tells whether the server
     * confirmed.
     */
    private void logout() { final String reference=token; reset(); screen("loading","正在退出"); busy=true; io.execute(()->{ boolean done=false; try{api.call("POST","/auth/logout",null,reference);done=true;}catch(Exception ignored){} final boolean ok=done; runOnUiThread(()->{ if(isDestroyed()) return; busy=false; note=ok?"已安全退出":"本机已退出，服务端会话按到期时间失效"; auth(false); }); }); }
    /**
     * On return to the foreground the finance and draw screens refresh at once, and the heartbeat
     * restarts.
     */
    @Override protected void onResume() { super.onResume(); foreground=true; stream.visible(true); refreshFinance(); if(page.equals("drawHistory")&&!busy) drawHistory(drawDate,drawPage); clock.post(heartbeat); }
    /**
     * Stopping the heartbeat here keeps it from polling in the background.
     */
    @Override protected void onPause() { stream.visible(false); foreground=false; clock.removeCallbacks(heartbeat); super.onPause(); }
    /**
     * Stops the stream, pending callbacks and both executors; async callbacks also check
     * isDestroyed.
     */
    @Override protected void onDestroy() { stream.clear(); clock.removeCallbacksAndMessages(null); io.shutdownNow(); statsIO.shutdownNow(); super.onDestroy(); }
    /**
     * Back does nothing while busy. Wallet sub-pages go to the wallet and game sub-pages to the
     * game; other in-room pages go to the room screen, and signed-in pages to home. Registration
     * and connection return to sign-in when a server is set; otherwise the system handles back.
     */
    @Override public void onBackPressed() { if(busy) return; if(page.equals("records")) wallet(); else if(page.equals("security")) profile(); else if(page.equals("drawHistory")||page.equals("history")||page.equals("support")||page.equals("wallet")||page.equals("options")) { if(page.equals("options")) note=""; backToGame(); } else if(room!=null&&!page.equals("room")&&!page.equals("loading")) roomScreen(); else if(!token.isEmpty()&&!page.equals("home")) loadHome(); else if(page.equals("register")||page.equals("connection")&&api!=null) auth(false); else super.onBackPressed(); }
}
