/*
 * Runs a single-page web browser whose settings, favourites, history and per-page proxy channel
 * live in a BrowserStore. onCreate first copies the intent extras into the store and builds the
 * URL bar and web view. It then applies the channel and opens the requested URL, or failing that
 * the last finished URL. Each finished page is written back to history and to the last URL. Menu
 * actions open dialogs that edit the store. Channel changes go through channelChanged, which
 * stores the channel, sets or clears the proxy through ProxySupport and reloads; device API calls
 * and proxy tests run on new threads and return through runOnUiThread.
 */
package com.mx32.main.ucmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

/**
 * In-app browser started by App.startExternalBrowser: one page (tab 0) with its proxy channel,
 * favourites, history and settings, all kept in BrowserStore.
 */
public class APP_browser extends Activity {
	/**
	 * Page index used for every per-page channel read and write; this activity has only the one
	 * page.
	 */
	private static final int TAB = 0;
	/**
	 * Menu item ids; onOptionsItemSelected maps each id back to its action.
	 */
	private static final int MENU_ADD_FAVORITE = 1, MENU_FAVORITES = 2, MENU_HISTORY = 3,
			MENU_CHANNEL = 4, MENU_PROXY_TEST = 5, MENU_SETTINGS = 6;
	/**
	 * Spinner choices for the manual proxy. The saved type is the string at the selected index, so
	 * reordering changes what is saved.
	 */
	private static final String[] PROXY_TYPES = {"http", "socks5", "pac"};

	private BrowserStore store;
	private jWebView web;
	private EditText urlBar;
	/**
	 * Port written into every device profile built in selectDevice; it comes from the launch
	 * intent and stays 0 when that extra is absent.
	 */
	private int proxyPort = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		store = new BrowserStore(this);

		String url = getIntent().getStringExtra("ucm.browser.url");
		String channel = getIntent().getStringExtra("ucm.browser.channel");
		String apiBase = getIntent().getStringExtra("ucm.browser.api_base");
		String opt = getIntent().getStringExtra("ucm.browser.opt");
		proxyPort = getIntent().getIntExtra("ucm.browser.proxy_port", 0);
		// Extras are stored before any view is built, so applyChannel and getLastUrl below already
		// see them. A missing extra leaves the stored value as it was.
		if (apiBase != null)
			store.setApiBase(apiBase);
		if (channel != null)
			store.setPageChannel(TAB, channel);
		if (opt != null)
			storeOptions(opt);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		urlBar = new EditText(this);
		urlBar.setSingleLine(true);
		urlBar.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		urlBar.setHint("输入网址");
		Button go = new Button(this);
		go.setText("前往");
		go.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String u = urlBar.getText().toString().trim();
				if (u.length() > 0)
					open(u.indexOf("://") < 0 && !u.startsWith("about:") ? "http://" + u : u);
			}
		});
		bar.addView(urlBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(go);
		root.addView(bar);

		// Constructing the view also makes it the instance that jWebView.getLastCreatedWebView
		// returns.
		web = new jWebView(this);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String u) {
				super.onPageFinished(view, u);
				// Runs for every finished load, including back navigation and reloads, so the bar,
				// history and last URL follow the page actually shown.
				urlBar.setText(u);
				store.addHistory(view.getTitle(), u);
				store.setLastUrl(u);
			}
		});
		root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		// Only an explicit channel in the intent applies a proxy at start; otherwise ProxySupport
		// is left as it was.
		if (channel != null)
			applyChannel();
		// An empty or missing URL falls back to the stored last URL, and an empty last URL falls
		// back to about:blank.
		if (url == null || url.length() == 0)
			url = store.getLastUrl();
		open(url.length() > 0 ? url : "about:blank");
	}

	// opt: keys that name a setting BrowserStore holds are stored, the rest is ignored
	private void storeOptions(String opt) {
		try {
			// Input that is not a JSON object throws here, so nothing is stored and only the toast
			// is shown.
			JSONObject o = new JSONObject(opt);
			if (o.has("test_url"))
				store.setTestUrl(o.getString("test_url"));
			if (o.optJSONObject("manual") != null)
				store.setManualProfile(o.getJSONObject("manual"));
		} catch (Exception e) {
			toast("参数 opt 无效");
		}
	}

	private void open(String u) {
		// The bar shows the target at once, before the load finishes; onPageFinished later
		// replaces it with the URL actually reached.
		urlBar.setText(u);
		web.loadUrl(u);
	}

	@Override
	protected void onDestroy() {
		// Destroying the view also clears jWebView's last-created reference when that reference
		// still points to this view.
		web.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back walks the web view's own history first and closes the activity only when no earlier
		// page is left.
		if (web.canGoBack())
			web.goBack();
		else
			finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD_FAVORITE, 0, "添加收藏");
		menu.add(0, MENU_FAVORITES, 0, "收藏夹");
		menu.add(0, MENU_HISTORY, 0, "历史记录");
		menu.add(0, MENU_CHANNEL, 0, "代理渠道");
		menu.add(0, MENU_PROXY_TEST, 0, "代理测试");
		menu.add(0, MENU_SETTINGS, 0, "设置");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ADD_FAVORITE: addFavorite(); return true;
			case MENU_FAVORITES: showFavorites(); return true;
			case MENU_HISTORY: showHistory(); return true;
			case MENU_CHANNEL: chooseChannel(); return true;
			case MENU_PROXY_TEST: testProxy(); return true;
			case MENU_SETTINGS: showSettings(); return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ---------- 收藏夹 ----------
	private void addFavorite() {
		// Nothing is added when no page is loaded. An empty title is replaced by the URL.
		String u = web.getUrl();
		if (u == null || u.length() == 0)
			return;
		String title = web.getTitle();
		// The result picks the toast: 0 means added, 1 means already present, and any other value
		// means the list is at MAX_FAVORITES.
		int ret = store.addFavorite(title == null || title.length() == 0 ? u : title, u);
		toast(ret == 0 ? "已添加到收藏" : ret == 1 ? "已在收藏中" : "收藏已满（最多 " + BrowserStore.MAX_FAVORITES + " 个）");
	}

	private void showFavorites() {
		// The list is read once. The long-click handler indexes this snapshot and passes the row
		// position on as the store index for editing and removal.
		final List<JSONObject> list = store.favorites();
		final AlertDialog d = pages("收藏夹（长按编辑或删除）", list, "name").show();
		d.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// The list dialog closes before the edit/delete choice appears, so the list must
				// be opened again from the menu to show the change.
				d.dismiss();
				new AlertDialog.Builder(APP_browser.this).setTitle(list.get(position).optString("name"))
						.setItems(new String[]{"编辑", "删除"}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0)
									editFavorite(position, list.get(position));
								else
									store.removeFavorite(position);
							}
						}).show();
				return true;
			}
		});
	}

	/**
	 * idx is the favourite's position in the list that was shown. The saved name and URL are
	 * trimmed.
	 */
	private void editFavorite(final int idx, JSONObject fav) {
		LinearLayout form = form();
		final EditText name = field(form, "名称", fav.optString("name"));
		final EditText url = field(form, "网址", fav.optString("url"));
		new AlertDialog.Builder(this).setTitle("编辑收藏").setView(form)
				.setPositiveButton("保存", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						store.updateFavorite(idx, name.getText().toString().trim(), url.getText().toString().trim());
					}
				}).setNegativeButton("取消", null).show();
	}

	// ---------- 历史记录 ----------
	private void showHistory() {
		// History rows are labelled by their title key rather than name. The neutral button clears
		// all history.
		final AlertDialog d = pages("历史记录（长按删除）", store.history(), "title")
				.setNeutralButton("清空", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						store.clearHistory();
					}
				}).show();
		d.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is used as the history index, and the dialog is closed because
				// its rows no longer match the store.
				store.removeHistory(position);
				d.dismiss();
				toast("已删除");
				return true;
			}
		});
	}

	// ---------- 设置 ----------
	private void showSettings() {
		LinearLayout form = form();
		// Both fields start from the stored values. Saving writes both trimmed, with no check on
		// their form.
		final EditText api = field(form, "API 地址", store.getApiBase());
		final EditText test = field(form, "测试地址", store.getTestUrl());
		new AlertDialog.Builder(this).setTitle("设置").setView(form)
				.setPositiveButton("保存", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						store.setApiBase(api.getText().toString().trim());
						store.setTestUrl(test.getText().toString().trim());
					}
				}).setNegativeButton("取消", null).show();
	}

	// ---------- 代理渠道 ----------
	private JSONObject currentProfile() {
		// Only the manual and device channels map to a stored profile. Auto and any other name
		// give null, which callers treat as no proxy.
		String ch = store.getPageChannel(TAB);
		if (BrowserStore.CH_MANUAL.equals(ch))
			return store.getManualProfile();
		if (BrowserStore.CH_DEVICE.equals(ch))
			return store.getDeviceProfile();
		return null;
	}

	// Applies the page's channel; auto, or a channel with no profile yet, uses no proxy
	private boolean applyChannel() {
		JSONObject p = currentProfile();
		if (p == null) {
			// Clearing on null means that switching to auto, or to a channel never configured,
			// undoes any proxy set before.
			ProxySupport.clear();
			return false;
		}
		// Returns what ProxySupport.apply reports; that value chooses the toast in channelChanged.
		return ProxySupport.apply(p);
	}

	private void channelChanged(String ch) {
		// The channel is stored first because applyChannel reads it back from the store. The
		// reload then fetches the page through the new setting.
		store.setPageChannel(TAB, ch);
		boolean ok = applyChannel();
		toast(BrowserStore.CH_AUTO.equals(ch) ? "已切换为自动（不使用代理）" : ok ? "代理已生效" : "代理未生效");
		web.reload();
	}

	private void chooseChannel() {
		// Auto takes effect at once. Manual and device first collect a profile and call
		// channelChanged only after it is saved.
		new AlertDialog.Builder(this).setTitle("代理渠道（当前：" + store.getPageChannel(TAB) + "）")
				.setItems(new String[]{"自动（不使用代理）", "手动代理", "设备代理"}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							channelChanged(BrowserStore.CH_AUTO);
						else if (which == 1)
							editManual();
						else
							chooseDevice();
					}
				}).show();
	}

	private void editManual() {
		// With no stored profile the form starts empty, with http selected.
		JSONObject p = store.getManualProfile();
		if (p == null)
			p = new JSONObject();
		LinearLayout form = form();
		final Spinner type = new Spinner(this);
		type.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, PROXY_TYPES));
		for (int i = 0; i < PROXY_TYPES.length; i++)
			if (PROXY_TYPES[i].equals(p.optString("type", "http")))
				type.setSelection(i);
		form.addView(type);
		final EditText host = field(form, "主机", p.optString("host"));
		// The port is shown only when the key exists, so a fresh form leaves the field blank
		// instead of showing 0.
		final EditText port = field(form, "端口", p.has("port") ? p.optString("port") : "");
		port.setInputType(InputType.TYPE_CLASS_NUMBER);
		final EditText user = field(form, "用户名（可选）", p.optString("user"));
		final EditText pass = field(form, "密码（可选）", p.optString("pass"));
		final EditText pac = field(form, "PAC 地址（pac 类型）", p.optString("pacUrl"));
		new AlertDialog.Builder(this).setTitle("手动代理").setView(form)
				.setPositiveButton("保存并应用", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							JSONObject o = new JSONObject();
							o.put("type", PROXY_TYPES[type.getSelectedItemPosition()]);
							o.put("host", host.getText().toString().trim());
							String pt = port.getText().toString().trim();
							// A blank port is saved as 0. Text that parseInt rejects, such as a
							// number past the int range, throws, so nothing is saved and the toast
							// appears.
							o.put("port", pt.length() > 0 ? Integer.parseInt(pt) : 0);
							o.put("user", user.getText().toString().trim());
							// Only the password is kept untrimmed, so spaces at its ends stay part
							// of it.
							o.put("pass", pass.getText().toString());
							o.put("pacUrl", pac.getText().toString().trim());
							store.setManualProfile(o);
							channelChanged(BrowserStore.CH_MANUAL);
						} catch (Exception e) {
							toast("端口无效");
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	private void chooseDevice() {
		// The client is built from the API base stored at this moment. Both requests run off the
		// UI thread, and any failure goes to apiError.
		final UcmApi api = new UcmApi(store.getApiBase());
		new Thread(new Runnable() {
			public void run() {
				try {
					final JSONObject info = api.proxyInfo();
					final List<UcmApi.Device> devices = api.devices();
					runOnUiThread(new Runnable() {
						public void run() {
							showDevices(api, info, devices);
						}
					});
				} catch (Exception e) {
					apiError(e);
				}
			}
		}).start();
	}

	private void showDevices(final UcmApi api, JSONObject info, final List<UcmApi.Device> devices) {
		// Rows follow the order of devices, so the tapped index picks the matching Device.
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = devices.get(i).display();
		TextView title = new TextView(this);
		title.setPadding(32, 24, 32, 8);
		// The raw proxy info JSON is shown under the heading text.
		title.setText("选择设备\n" + info.toString());
		new AlertDialog.Builder(this).setCustomTitle(title)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectDevice(api, devices.get(which));
					}
				}).setNegativeButton("取消", null).show();
	}

	private void selectDevice(final UcmApi api, final UcmApi.Device d) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Both API calls must succeed before a profile is built. An exception from
					// either skips the store update and shows the error instead.
					api.set_ens_link(d.dev_id, d.key);
					api.selectDevice(d.id);
					final JSONObject p = new JSONObject();
					p.put("type", d.scheme);
					p.put("host", d.host);
					// The device profile takes its type and host from the device but its port from
					// the launch intent's proxy port.
					p.put("port", proxyPort);
					runOnUiThread(new Runnable() {
						public void run() {
							// Storing and switching run on the UI thread because channelChanged
							// touches views.
							store.setDeviceProfile(p);
							channelChanged(BrowserStore.CH_DEVICE);
						}
					});
				} catch (Exception e) {
					apiError(e);
				}
			}
		}).start();
	}

	/**
	 * Callable from any thread. The message falls back to the exception's toString when the
	 * exception has no message.
	 */
	private void apiError(final Exception e) {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(APP_browser.this).setTitle("接口错误")
						.setMessage(e.getMessage() == null ? e.toString() : e.getMessage())
						.setPositiveButton("确定", null).show();
			}
		});
	}

	// ---------- 代理测试 ----------
	private void testProxy() {
		// The profile and test URL are read before the worker starts, so changes made during a
		// running test do not affect it.
		final JSONObject p = currentProfile();
		final String testUrl = store.getTestUrl();
		toast("正在测试…");
		new Thread(new Runnable() {
			public void run() {
				// With no profile only the direct test runs. Otherwise the proxy test runs first
				// and the direct test after it, one after the other on this thread.
				final String proxy = p == null ? "代理：自动（不使用代理）"
						: result("代理（" + p.optString("type", "http") + "）", ProxySupport.test(p, testUrl));
				final String direct = result("直连", ProxySupport.testDirect(testUrl));
				runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(APP_browser.this).setTitle("代理测试：" + testUrl)
								.setMessage(proxy + "\n\n" + direct).setPositiveButton("确定", null).show();
					}
				});
			}
		}).start();
	}

	private static String result(String name, ProxySupport.TestResult r) {
		// Three lines: the name with the pass or fail word, then the detail, then the elapsed
		// milliseconds.
		return name + "：" + (r.ok ? "成功" : "失败") + "\n" + r.detail + "\n耗时 " + r.costMs + " ms";
	}

	// ---------- 内部 ----------
	// A list of pages, each shown by its name (or title) and URL; a tap opens it
	private AlertDialog.Builder pages(String title, final List<JSONObject> list, String nameKey) {
		String[] names = new String[list.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = list.get(i).optString(nameKey) + "\n" + list.get(i).optString("url");
		return new AlertDialog.Builder(this).setTitle(title)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						open(list.get(which).optString("url"));
					}
				}).setNegativeButton("关闭", null);
	}

	private LinearLayout form() {
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(32, 16, 32, 0);
		return form;
	}

	/**
	 * Adds a caption and then a single-line field to the form, and returns the field, so fields
	 * appear and read back in the order they were added.
	 */
	private EditText field(LinearLayout form, String label, String value) {
		TextView caption = new TextView(this);
		caption.setText(label);
		form.addView(caption);
		EditText e = new EditText(this);
		e.setSingleLine(true);
		e.setText(value);
		form.addView(e);
		return e;
	}

	private void toast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}
}
