// Stand-in for VK's Android SDK (API client): the requests this app makes.
package com.vk.sdk.api;

import com.vk.sdk.api.photo.VKUploadImage;

public class VKApi {

	/** Sends the image and answers as photos.saveWallPhoto does: [{"id":..,"owner_id":..}]. */
	public static VKRequest uploadWallPhotoRequest(VKUploadImage image, long userId, int groupId) {
		VKParameters parameters = new VKParameters();
		if (userId != 0) {
			parameters.put("user_id", userId);
		}
		if (groupId != 0) {
			parameters.put("group_id", groupId);
		}
		return new VKRequest("photos.saveWallPhoto", parameters, image.getImageData());
	}

	public static VKApiWall wall() {
		return new VKApiWall();
	}

	public static class VKApiWall {
		public VKRequest post(VKParameters parameters) {
			return new VKRequest("wall.post", parameters);
		}
	}
}
