/*
 * Models a group of member devices whose behaviour depends on automation_mode and on special names
 * such as "@lights", ".sensors" and ".all". Several properties are derived from the members,
 * including connection state, manufacturer, desired-state fields and powered-only fields.
 * updateState activates the group. Members with local control are grouped by hub and sent the
 * desired state through each hub's local handler under one request id, and if no hub takes the
 * command the desired state goes to the server's activate path for the group.
 */
package com.ralrevik.android.wink.api;

import android.content.Context;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.ralrevik.android.wink.api.local.LocalDeviceHandler;
import com.ralrevik.android.wink.api.local.RemoteActivation;
import com.ralrevik.android.wink.api.reading.ReadingAggregation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import app.logging.Logger;

public class Group extends WinkDevice {

	public String group_id;
	public boolean force_special_group_creation = false;
	public Member[] members = new Member[0];
	public String automation_mode;
	public ReadingAggregation reading_aggregation;

	/**
	 * Turns devices into their reference objects, in the same order, for the
	 * locally_activated_objects list sent to the server.
	 */
	private static List toReferences(List<WinkDevice> devices) {
		List references = new ArrayList<>();
		for (WinkDevice device : devices) {
			references.add(device.getReference());
		}
		return references;
	}

	public static Group retrieveGroup(String aGroupId) {
		return (Group) retrieve("group", aGroupId);
	}
	public static List<Group> retrieveGroups(List<String> ids) {
		return (List<Group>) (List<?>) APIService.getInstance().retrieveElements(Arrays.asList(new String[] {"group"}), ids);
	}

	/**
	 * True when any member has the element's type and id. A null element, or members with a null
	 * type or id, never match.
	 */
	public final boolean hasMember(CacheableApiElement element) {
		boolean result = false;
		for (Member member:members) {
			result |= element != null && member.object_type != null && member.object_id != null ?
					member.object_type.equals(element.getType()) && member.object_id.equals(element.getId()) : false;
			if (result) {
				return result;
			}
		}
		return result;
	}

	/**
	 * Any non-null automation_mode counts as automated, "canary" included.
	 */
	private boolean isAutomated() {
		return this.automation_mode != null;
	}

	private boolean isCanary() {
		return "canary".equals(automation_mode);
	}

	@Override
	public String getNavigationType() {
		// A canary group navigates as "canary", a group named ".sensors" as "sensor_pod", and
		// every other group uses the inherited type.
		return isCanary()? "canary" : ".sensors".equals(name) ?
				"sensor_pod" : super.getNavigationType();
	}

	@Override
	public String getDeviceType() {
		// The type of the first member stands for the whole group, and an empty group has no type.
		return members.length > 0?members[0].object_type:null;
	}

	public final List<Member> getMembersOfTypes(Collection<String> validTypes) {
		List<Member> result = new ArrayList<Member>();
		for (Member member:members) {
			if (validTypes.contains(member.object_type)) {
				result.add(member);
			}
		}
		return result;
	}

	@Override
	public void updateState(Context context, DeviceCallback remoteCallback) {
		// Starts from an empty cache, so each member is looked up through WinkDevice.retrieve.
		activateLocally(context, new HashMap<String, CacheableApiElement>(), remoteCallback);
	}

	@Override
	protected final String getDeprecatedId() {
		return group_id;
	}

	@Override
	public boolean isCause() {
		return isCanary();
	}

	@Override
	public boolean isEffect() {
		// Canary groups and non-automated groups qualify, and so does any group named "@lights".
		return isCanary() || !isAutomated() || "@lights".equals(getName());
	}

	@Override
	public boolean canCauseSelf() {
		return false;
	}

	@Override
	public boolean canBeShared(Context applicationContext) {
		return false;
	}

	@Override
	public String getDisplayType() {
		return "Group";
	}

	@Override
	protected final String getDeprecatedType() {
		return "group";
	}

	@Override
	public String getPluralType() {
		return "groups";
	}

	@Override
	public String getDisplayName(Context context) {
		String anInitialName = null;
		if ("@lights".equals(name)) {
			anInitialName = context.getString(R.string.all_lights);
		} else if (isCanary()) {
			// Takes the location_name of the first member whose object is present and has one, and
			// returns null if none does.
			for (Member member:members) {
				ObjectWithState theState = member.getObject();
				if (theState == null) {
					continue;
				} else {
					anInitialName = theState.getDisplayStringValue("location_name");
					if (anInitialName != null) {
						break;
					}
				}
			}
		} else {
			anInitialName = super.getDisplayName(context);
		}

		return anInitialName;
	}

	@Override
	public boolean shouldDisplay() {
		// Reads as (automated and not "@lights" and not canary) ? false : (no members ? false :
		// super). So an automated "@lights" group with members falls through to super, while any
		// empty group is hidden.
		return isAutomated() && !"@lights".equals(getName())
		&& !isCanary()? false : members.length == 0 ? false : super.shouldDisplay();
	}

	@Override
	public boolean isNameable() {
		return !isAutomated();
	}

	@Override
	public boolean shouldSubscribe() {
		return ".all".equals(name) ? false : super.shouldSubscribe();
	}

	@Override
	public boolean shouldPersistInList() {
		return isAutomated() ? false : super.shouldPersistInList();
	}

	@Override
	public boolean hasConnection(Context context) {
		boolean connection = false;
		// The group counts as connected as soon as any member that is a WinkDevice reports a
		// connection.
		for (Member member:members) {
			ObjectWithState omember = member.getObject();
			if (omember != null && omember instanceof WinkDevice) {
				WinkDevice wd = (WinkDevice) omember;
				if (wd.hasConnection(context)) {
					connection = true;
					break;
				}
			}
		}
		return connection;
	}

	@Override
	public List<String> automatedDesiredStateFields(Context context) {
		// Merges the fields of every member device that can be retrieved, keeping first-seen order
		// and dropping duplicates.
		List<String> fields = new ArrayList<String>();
		if (members != null && members.length > 0) {
			for (Member member:members) {
				WinkDevice device = WinkDevice.retrieve(member.object_type, member.object_id);
				if (device != null) {
					List<String> deviceFields = device.automatedDesiredStateFields(context);
					if (deviceFields != null) {
						for (String field:deviceFields) {
							if (!fields.contains(field)) {
								fields.add(field);
							}
						}
					}
				}
			}
		}
		return fields;
	}

	@Override
	public String getDeviceManufacturer() {
		if (members != null) {
			// A null manufacturer is collected like any other value, so if all members return null
			// the group also reports null.
			List<String> manufacturers = new ArrayList<String>();
			for (Member member:members) {
				ObjectWithState omember = member.getObject();
				if (omember != null && omember instanceof WinkDevice) {
					WinkDevice wd = (WinkDevice) omember;
					if (!manufacturers.contains(wd.getDeviceManufacturer())) {
						manufacturers.add(wd.getDeviceManufacturer());
					}
				}
			}
			// A single shared manufacturer stands for the whole group.
			if (manufacturers.size() == 1) {
				return manufacturers.get(0);
			}
		}
		return super.getDeviceManufacturer();
	}

	@Override
	public List<String> automatedPoweredOnlyFields(Context context) {
		// Only the first member whose object exists and returns a non-null list decides the
		// result, and its duplicates are removed. Later members are not consulted.
		if (members != null) {
			for (Member member:members) {
				ObjectWithState omember = member.getObject();
				if (omember != null) {
					List<String> fields = new ArrayList<String>();
					if (omember.automatedPoweredOnlyFields(context) != null) {
						for (String field:omember.automatedPoweredOnlyFields(context)) {
							if (!fields.contains(field)) {
								fields.add(field);
							}
						}
						return fields;
					}
				}
			}
		}
		return super.automatedPoweredOnlyFields(context);
	}

	private void activateLocally(final Context context, HashMap<String, CacheableApiElement> cachedElements,
	                             final CacheableApiElement.ElementCallback callback) {
		final List<WinkDevice> activatedDevices = new ArrayList<WinkDevice>();
		// Members under local control, grouped by their hub.
		ListMultimap<String, WinkDevice> devicesByHub = ArrayListMultimap.create();
		for (Member member:members) {
			WinkDevice device = (WinkDevice) cachedElements.get(member.getKey());
			if (device == null) {
				device = WinkDevice.retrieve(member.getKey());
			}
			// Devices without local control are left out here. The server then learns of them only
			// through the desired state sent for the whole group.
			if (device != null && device.hasLocalControl(context)) {
				devicesByHub.put(device.hub_id, device);
			}
		}
		boolean sentLocally;
		if (!devicesByHub.isEmpty()) {
			// One request id covers every hub command and the server report, so they can be
			// tracked as a single activation.
			final String requestId = UniqueIdGenerator.getInstance().nextId();
			LocalDeviceHandler.DeviceListCallback localCallback = new LocalDeviceHandler.DeviceListCallback() {
				// Raised in onStart for each hub call and lowered on each result or failure.
				int pendingCalls = 0;

				// Once every hub has answered, report the activation to the server.
				private synchronized void onCallFinished() {
					pendingCalls--;
					if (pendingCalls == 0) {
						((Logger) null).log("all over");
						if (activatedDevices.size() > 0) {
							String path = String.format("/groups/%s/activate", Group.this.getId());
							RemoteActivation activation = new RemoteActivation();
							activation.desired_state = Group.this.getDesiredState();
							activation.locally_activated_objects = toReferences(activatedDevices);
							RestClient.sendTracked(context, path, activation, requestId, null);
							if (callback != null) {
								callback.onFinish();
							}
						} else {
							String path = String.format("/groups/%s/activate", Group.this.getId());
							RestClient.sendTracked(context, path, new StateWrapper(Group.this.getDesiredState()), requestId, callback);
						}
					}
				}

				@Override
				public synchronized void onStart() {
					super.onStart();
					pendingCalls++;
				}

				@Override
				public void onDevicesFound(List<WinkDevice> devices) {
					// Every device a hub reports is persisted and passed to the caller's onSuccess
					// before the hub call counts as finished.
					for (WinkDevice device:devices) {
						device.persist(context);
						if (callback != null) {
							callback.onSuccess(device);
						}
					}
					synchronized (this) {
						activatedDevices.addAll(devices);
					}
					onCallFinished();
				}

				@Override
				public void onFailure(Throwable error, String message) {
					onCallFinished();
				}
			};
			sentLocally = false;
			// sentLocally becomes true if at least one hub has a local handler. Hubs without one
			// are skipped.
			for (String hubId:devicesByHub.keySet()) {
				LocalDeviceHandler handler = APIService.getInstance().getLocalDeviceHandler(hubId);
				if (handler != null) {
					sentLocally = true;
					handler.sendCommandToAll(context, devicesByHub.get(hubId), getDesiredState(), requestId, localCallback);
				}
			}
		} else {
			sentLocally = false;
		}
		// No hub took the activation, so send it to the server.
		if (!sentLocally) {
			RestClient.send(context, String.format("/groups/%s/activate", getId()), new StateWrapper(getDesiredState()), callback);
		}
	}

	@Override
	public String getCategory(Context context) {
		// Only automated groups have a category, and it is the group's name.
		return isAutomated() ? getName() : null;
	}
}
