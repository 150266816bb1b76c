/*
 * A two-tab dialog for choosing either a background image from the bundled assets or a background
 * color; it reports the choice through PickListener and then dismisses itself. The caller must
 * supply an arguments Bundle holding an int "oldColor" and should call setListener. onCreateDialog
 * gets the shared BackgroundLoader, which onCreateView then uses to fill the image grid and, on a
 * tap, to decode the full-size bitmap. The color tab updates currentColor as the picker moves; OK
 * reports that color and Cancel reports oldColor.
 */
package com.talvetor.background;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.talvetor.square.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

import java.util.List;

public class BackgroundPickerDialog extends DialogFragment {

	private PickListener listener;
	private ColorPicker colorPicker;
	private SVBar svBar;
	private OpacityBar opacityBar;
	private Button okButton;
	private Button cancelButton;
	/**
	 * oldColor is the color on entry and is what Cancel reports; currentColor follows the picker.
	 */
	private int oldColor;
	private int currentColor;
	private GridView gridView;
	private BackgroundLoader loader;
	private List<String> names;
	private BackgroundAdapter adapter;

	
	public interface PickListener {
		public void onColorPicked(int color); 
		public void onBackgroundPicked(Bitmap bitmap, String name);
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		loader = BackgroundLoader.getInstance(getActivity());
		// requestFeature must run before the window gets its content, which is why it happens
		// here, ahead of onCreateView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
	
	public void setListener(PickListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.f_bgpicker, container);
		// listImages returns the loader's cached list itself, so the adapter and the click handler
		// index the same names.
		names = loader.listImages();
		
		gridView = view.findViewById(R.id.staggeredGridView1);
		int margin = getResources().getDimensionPixelSize(R.dimen.margin);		
		gridView.setNumColumns(3);

		gridView.setPadding(margin, 0, margin, 0);
		
		adapter = new BackgroundAdapter(getActivity(), names);
		gridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		gridView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.d("BgPicker", "item click "+position);
				if (listener != null) {
					// The full-size decode runs on the UI thread at click time. If decoding fails
					// the bitmap is null, and the listener receives it as is.
					Bitmap bitmap = loader.loadBitmap(names.get(position));					
					listener.onBackgroundPicked(bitmap, names.get(position));
				}
				// Dismisses even without a listener, so a tap always closes the dialog.
				dismiss();
			}
		});
		
		oldColor = getArguments().getInt("oldColor");
		currentColor = oldColor;
		colorPicker = view.findViewById(R.id.bgPicker);
		svBar = view.findViewById(R.id.bgSvbar);
		opacityBar = view.findViewById(R.id.bgOpacitybar);
		
		// Links the saturation/value bar and the opacity bar to the picker, so moving them changes
		// the picker's color.
		colorPicker.addSVBar(svBar);
		colorPicker.addOpacityBar(opacityBar);
		
		okButton = view.findViewById(R.id.bgOk1);
		// OK shows the current color and Cancel the old one, so the two buttons preview the change
		// side by side. onColorChanged keeps OK's color up to date.
		okButton.setBackgroundColor(currentColor);
		okButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onColorPicked(currentColor); 
				dismiss();
			}
		});
		cancelButton = view.findViewById(R.id.bgCancel1);
		cancelButton.setBackgroundColor(oldColor);
		cancelButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onColorPicked(oldColor);
				dismiss();
			}
		});
		
		// The start color is set before the change listener is attached, so setting it does not go
		// through onColorChanged.
		colorPicker.setColor(currentColor);
				
		colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				currentColor = color;
				okButton.setBackgroundColor(currentColor);
			}
		});

		TabHost tabHost = view.findViewById(R.id.tabHost);
		// A TabHost found by id needs setup() before addTab. Tab tab0 holds the image grid and
		// tab1 the color picker, and their labels come from string resources.
		tabHost.setup();
		TabSpec spec1 = tabHost.newTabSpec("Background");
		spec1.setContent(R.id.tab0);
		spec1.setIndicator(getActivity().getResources().getString(R.string.background));
		
		TabSpec spec2 = tabHost.newTabSpec("Color");
		spec2.setContent(R.id.tab1);
		spec2.setIndicator(getActivity().getResources().getString(R.string.background_color));
		
		tabHost.addTab(spec1);
		tabHost.addTab(spec2);
		
		return view;
	}
	
	
}
