package com.dramelix.fileshare;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Size;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

/**
 * The app's Glide setup (GlideApp is generated from it): adds a decoder that reads only an
 * image's size, so the avatar can be checked before it is shown.
 */
@GlideModule
public class FileshareGlideModule extends AppGlideModule {

	@Override
	public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
		registry.append(InputStream.class, Size.class, new SizeDecoder());
	}

	static class SizeDecoder implements ResourceDecoder<InputStream, Size> {
		@Override
		public boolean handles(@NonNull InputStream source, @NonNull Options options) {
			return true;
		}

		@Override
		public Resource<Size> decode(@NonNull InputStream source, int width, int height, @NonNull Options options) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(source, null, bounds);
			return new SimpleResource<>(new Size(bounds.outWidth, bounds.outHeight));
		}
	}
}
