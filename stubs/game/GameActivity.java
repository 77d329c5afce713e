/*
 * Stand-in for the game engine's activity, the host program that loads the game plug-in (the engine is
 * not rebuilt here). It is the app's launcher and does only the game's part of the plug-in's contract:
 * PlayGamesBridge.Init on create, ApplicationPause(true/false) on start/stop, results handed on; and
 * the launch call of the push-messages part, Popinfo.start, on create.
 */
package game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.altevik.unity.PlayGamesBridge;
import jp.quavalor.popinfo.sdk.Popinfo;

public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlayGamesBridge.Init(this, false);
		Popinfo.start(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		PlayGamesBridge.ApplicationPause(true);
	}

	@Override
	protected void onStop() {
		PlayGamesBridge.ApplicationPause(false);
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PlayGamesBridge.onActivityResult(requestCode, resultCode, data);
	}
}
