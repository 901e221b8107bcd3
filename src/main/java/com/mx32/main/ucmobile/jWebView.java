/*
 * Extends WebView with JavaScript enabled and keeps the most recently constructed instance in a
 * static field. destroy clears that field when it holds the view being destroyed. Each test
 * command places the find helper and a script body inside an immediately called function, runs it
 * with evaluateJavascript and logs the returned value under the command's name. Text arguments go
 * through JSONObject.quote, so quotes and non-ASCII text become valid JavaScript string literals.
 */
package com.mx32.main.ucmobile;

import android.content.Context;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The browser's web view. The web test commands run a script in the page and log its outcome
 * under NAS_TEST.
 */
public class jWebView extends WebView {
	/**
	 * Shared by all instances. The latest constructor call wins, and the reference stays set until
	 * that view is destroyed.
	 */
	private static jWebView lastCreated = null;

	// find(t, exact): the innermost element whose text equals (or contains) t, or null
	private static final String FIND = "function find(t,exact){var all=document.body?document.body.getElementsByTagName('*'):[],m=null;"
			+ "for(var i=0;i<all.length;i++){var s=(all[i].innerText||all[i].textContent||'').trim();"
			+ "if(exact?s===t:s.indexOf(t)>=0)m=all[i];}return m;}";

	public jWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		lastCreated = this;
	}

	public static jWebView getLastCreatedWebView() {
		return lastCreated;
	}

	@Override
	public void destroy() {
		if (lastCreated == this)
			lastCreated = null;
		super.destroy();
	}

	private void run(final String name, String body) {
		// The callback receives the JSON encoding of the return value, so a returned string
		// arrives in quotes.
		evaluateJavascript("(function(){" + FIND + body + "})()", new ValueCallback<String>() {
			public void onReceiveValue(String value) {
				Log.i("NAS_TEST", name + ": " + value);
			}
		});
	}

	public void DumpVisibleText() {
		run("DumpVisibleText", "return document.body?document.body.innerText:'';");
	}

	public void ClickElementByText(String text) {
		click("ClickElementByText", text, true);
	}

	public void ClickElementByTextContains(String text) {
		click("ClickElementByTextContains", text, false);
	}

	private void click(String name, String text, boolean exact) {
		String t = JSONObject.quote(text);
		run(name, "var e=find(" + t + "," + exact + ");if(!e)return 'not found: '+" + t + ";e.click();return 'clicked: '+" + t + ";");
	}

	public void ClickRelatedText(String anchor, String target) {
		String a = JSONObject.quote(anchor), t = JSONObject.quote(target);
		// Among elements whose trimmed text equals the target, this picks the one whose centre is
		// nearest the anchor's centre by squared distance. Because the comparison is <=, a tie
		// goes to the later element.
		run("ClickRelatedText", "var a=find(" + a + ",true);if(!a)return 'anchor not found: '+" + a + ";"
				+ "var r=a.getBoundingClientRect(),all=document.body.getElementsByTagName('*'),best=null,bd=0;"
				+ "for(var i=0;i<all.length;i++){if((all[i].innerText||all[i].textContent||'').trim()!==" + t + ")continue;"
				+ "var q=all[i].getBoundingClientRect(),dx=q.left+q.width/2-r.left-r.width/2,dy=q.top+q.height/2-r.top-r.height/2,d=dx*dx+dy*dy;"
				+ "if(!best||d<=bd){best=all[i];bd=d;}}"
				+ "if(!best)return 'target not found: '+" + t + ";best.click();return 'clicked: '+" + t + "+' near '+" + a + ";");
	}

	public void GetElementRectByText(String text) {
		String t = JSONObject.quote(text);
		// The rectangle is in viewport coordinates and comes back as a JSON string.
		run("GetElementRectByText", "var e=find(" + t + ",true);if(!e)return 'not found: '+" + t + ";var r=e.getBoundingClientRect();"
				+ "return JSON.stringify({x:r.left,y:r.top,width:r.width,height:r.height});");
	}
}
