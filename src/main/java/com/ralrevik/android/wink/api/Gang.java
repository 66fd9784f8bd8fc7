/*
 * Models a gang device that is shown only when it is a tapt switch or an energy gateway, and
 * builds automation robots for a tapt's two buttons. upsertTaptRobots looks for existing robots
 * that match each button and cause field, creates any that are missing, writes a powered or
 * brightness scene into each one, and saves them. Each save or delete callback bumps two transient
 * counters, which upsertTaptRobots and deleteRobots share, and onDone runs once the count is
 * reached. An energy gateway navigates as an energy monitor and finds its consumption or
 * generation monitor in the cached energy_monitor list.
 */
package com.ralrevik.android.wink.api;

import android.content.Context;

import com.ralrevik.android.wink.api.energymonitor.EnergyMonitor;
import com.ralrevik.android.wink.api.energymonitor.LinkedServiceState;
import com.ralrevik.android.wink.api.robot.Condition;
import com.ralrevik.android.wink.api.robot.Effect;
import com.ralrevik.android.wink.api.robot.Robot;

import java.util.ArrayList;
import java.util.List;

public class Gang extends WinkDevice {

	public static final String TAG = "Gang";
	public static final String SINGULAR_TYPE = "gang";
	public static final String DISPLAY_TYPE = "Gang";
	public static final String PLURAL_TYPE = "gangs";
	public static final String DISPLAY_SINGULAR_STRING = "tapt";
	public static final String ID = "gang_id";
	/**
	 * Expected and finished robot callback counts for the current upsert or delete batch. Both are
	 * reset to 0 when the batch completes, and being transient they are not serialized with the
	 * device.
	 */
	private transient int mRobotCallsNeeded;
	private transient  int mRobotCalls;
	public LinkedServiceState linked_service_state;


	@Override
	public List<String> automatedDesiredStateFields(Context context) {
		return null;
	}

	@Override
	public String getNavigationType() {
		return isEnergyGateway()?"energy_monitor":super.getNavigationType();
	}

	@Override
	public String getDisplayType() {
		return DISPLAY_TYPE;
	}

	@Override
	protected final String getDeprecatedId() {
		return gang_id;
	}

    @Override
    public boolean isCause() {
		return isEnergyGateway();
    }

    @Override
    public boolean isEffect() {
        return false;
    }

    @Override
    public boolean canCauseSelf() {
        return false;
    }

	@Override
	protected final String getDeprecatedType() {
		return Gang.SINGULAR_TYPE;
	}

	@Override
	public String getPluralType() {
		return PLURAL_TYPE;
	}


	// Static methods -----------------------------------------------------------------------------------------
    public static List<? extends CacheableApiElement> retrieveDevices() {
        return retrieveList(SINGULAR_TYPE);
    }
    public static Gang retrieve(String id) {
        return (Gang) retrieve(SINGULAR_TYPE, id);
    }

	public boolean isTapt() {
		return "quirky_ge_tapt_gang".equals(getModel());
	}

	public boolean isEnergyGateway() {
		return "flex_living_gateway".equals(upc_code);
	}

	@Override
	public boolean shouldDisplay() {
		// Any gang that is neither a tapt nor an energy gateway is hidden whatever
		// super.shouldDisplay() says.
		return isTapt() || isEnergyGateway() ? super.shouldDisplay() : false;
	}

	@Override
	public boolean hasDelay( Condition aCauseCondition) {
        // Only gangs that are neither a tapt nor an energy gateway report a delay, and the
        // condition argument is not consulted.
        return !isTapt() && !isEnergyGateway();
    }

	/**
	 * Maps four tapt actions to robots: top pressed turns power on, bottom pressed turns it off,
	 * top long press sets bright, and bottom long press sets dim. robots is searched for existing
	 * matches. automatedDesiredStateFields holds "type/id" keys, and each must contain a slash.
	 * onDone runs after every non-null robot has answered its save.
	 */
	public void upsertTaptRobots(final Context context, List<Robot> robots,
	                             List<Button> buttons,
	                             List<String> automatedDesiredStateFields,
	                             final Runnable onDone) {
		Robot pressed = null;
		Robot long_pressed = null;
		Robot top_long_pressed = null;
		Robot bottom_long_pressed = null;
		// With a null or empty button list nothing is saved and onDone is never run.
		if (buttons != null && buttons.size() != 0) {

			if (robots == null) robots = new ArrayList();
			// Each slot keeps the first robot that matches it, so if robots has two matches for
			// one slot, the later one is left untouched.
			for (Robot r : robots) {
				if (pressed == null) {
					pressed = findButtonRobot(r, buttons, Position.TOP, "pressed");
				}
				if (long_pressed == null) {
					// Despite its name, long_pressed holds the robot for a plain press of the
					// bottom button, which becomes the power-off robot.
					long_pressed = findButtonRobot(r, buttons, Position.BOTTOM, "pressed");
				}
				if (top_long_pressed == null) {
					top_long_pressed = findButtonRobot(r, buttons, Position.TOP, "long_pressed");
				}
				if (bottom_long_pressed == null) {
					bottom_long_pressed = findButtonRobot(r, buttons, Position.BOTTOM, "long_pressed");
				}
			}

			// If there wasn't a pressed top/bottom or long_pressed top/bottom already, create one.
			if (pressed == null) {
				// A created robot has no effects yet, so the brightnessForRobot calls below fall
				// back to their defaults.
				pressed = createButtonRobot(buttons, Position.TOP, "pressed");
			}
			if (long_pressed == null) {
				long_pressed = createButtonRobot(buttons, Position.BOTTOM, "pressed");
			}
			if (top_long_pressed == null) {
				top_long_pressed = createButtonRobot(buttons, Position.TOP, "long_pressed");
			}
			if (bottom_long_pressed == null) {
				bottom_long_pressed = createButtonRobot(buttons, Position.BOTTOM, "long_pressed");
			}

			// Now put the desired states into the robots.
			ObjectState onState = new ObjectState();
			onState.setValue("powered", true);
			pressed = applyStateToRobot(pressed, onState, automatedDesiredStateFields);
			final Robot anOnRobot = pressed;

			ObjectState offState = new ObjectState();
			offState.setValue("powered", false);
			long_pressed = applyStateToRobot(long_pressed, offState, automatedDesiredStateFields);
			final Robot anOffRobot = long_pressed;

			ObjectState bright = new ObjectState();
			bright.setValue("powered", true);
			// The brightness is read before the new scene replaces the effects, so an existing
			// robot keeps its earlier level. A new robot gets 0.66 for bright and, below, 0.33 for
			// dim.
			bright.setValue("brightness", brightnessForRobot(top_long_pressed, .66));
			top_long_pressed = applyStateToRobot(top_long_pressed, bright, automatedDesiredStateFields);
			final Robot aBrightRobot = top_long_pressed;

			// The dim robot gets its own state object.
			ObjectState dim = new ObjectState();
			dim.setValue("powered", true);
			dim.setValue("brightness", brightnessForRobot(bottom_long_pressed, .33));
			bottom_long_pressed = applyStateToRobot(bottom_long_pressed,
					dim, automatedDesiredStateFields);
			final Robot aDimRobot = bottom_long_pressed;

			final Context appContext = context;
			// One handler serves all four saves. A success persists the saved robot when a context
			// was given, and a failure still counts, so one failed save does not stall onDone.
			Robot.RobotCallback savedHandler = new Robot.RobotCallback() {
				@Override
				public void onSuccess(Robot element) {
					if (appContext != null) {
						element.persist(appContext);
					}
					mRobotCalls++;
					if (mRobotCalls == mRobotCallsNeeded && onDone != null) {
						mRobotCalls = 0;
						mRobotCallsNeeded = 0;
						onDone.run();
					}
				}

				@Override
				public void onFailure(Throwable error, String message) {
					mRobotCalls++;
					if (mRobotCalls == mRobotCallsNeeded && onDone != null) {
						mRobotCalls = 0;
						mRobotCallsNeeded = 0;
						onDone.run();
					}
				}
			};
			// The expected count is set before any save starts, so a callback that fires early is
			// compared against the number of robots saved and not 0.
			mRobotCallsNeeded = 0;
			// Only non-null robots are counted. With a single button there is no bottom button, so
			// off and dim are null and two callbacks are awaited.
			for (Robot r : new Robot[] {anOnRobot, anOffRobot, aBrightRobot, aDimRobot}) {
				if (r != null) mRobotCallsNeeded++;
			}
			if (anOnRobot != null) {
				anOnRobot.save(context, savedHandler);
			}
			if (anOffRobot != null) {
				anOffRobot.save(context, savedHandler);
			}
			if (aBrightRobot != null) {
				aBrightRobot.save(context, savedHandler);
			}
			if (aDimRobot != null) {
				aDimRobot.save(context, savedHandler);
			}
		}
	}

	/**
	 * A null or empty list runs onDone at once. Otherwise the list size is the number of delete callbacks
	 * to wait for.
	 */
	public void deleteRobots(Context context, List<Robot> aRobots, final Runnable onDone) {
		if (aRobots == null || aRobots.isEmpty()) {
			onDone.run();
		} else {
			mRobotCallsNeeded = aRobots.size();
			StringSuccessHandler savedHandler = new StringSuccessHandler() {
				@Override
				public void onComplete() {
					mRobotCalls++;
					if (mRobotCalls == mRobotCallsNeeded && onDone != null) {
						mRobotCalls = 0;
						mRobotCallsNeeded = 0;
						onDone.run();
					}
				}
				@Override
				public void onFailure(Throwable error, String message) {
					mRobotCalls++;
					if (mRobotCalls == mRobotCallsNeeded && onDone != null) {
						mRobotCalls = 0;
						mRobotCallsNeeded = 0;
						onDone.run();
					}
				}
			};

			// Each robot is also cleared locally straight after its delete request is issued,
			// without waiting for the server's answer.
			for (Robot r : aRobots) {
				r.delete(context, savedHandler);
				r.clear(context);
			}
		}
	}

	/**
	 * Returns r only if its first cause that names an observed object points at the button in the
	 * given position and its cause field equals observedField. Otherwise it returns null,
	 * including when no button exists there.
	 */
	private static Robot findButtonRobot(Robot r, List<Button> buttons, Position position, String observedField) {
		Button button = findButton(buttons, position);
		if (button == null) {
			return null;
		}
		String buttonId = button.getId();
		String observedId = null;
		for (Condition c:r.causes) {
			if (c.observed_object_id != null) {
				observedId = c.observed_object_id;
				break;
			}
		}
		return buttonId.equals(observedId) && observedField.equals(r.getCauseField()) ? r : null;
	}

	/**
	 * Only the first two buttons are compared, and their local ids must parse as numbers. The
	 * lower id is TOP. For example, ids "2" then "1" give top "1" and bottom "2". With one button,
	 * BOTTOM yields null.
	 */
	private static Button findButton(List<Button> buttons, Position position) {
		if (buttons != null) {
			Button top = null;
			Button bottom = null;
			for (Button b:buttons) {
				if (top == null) {
					top = b;
				} else {
					if (bottom == null) {
						if (Double.parseDouble(top.getLocalId()) > Double.parseDouble(b.getLocalId())) {
							bottom = top;
							top = b;
						} else {
							bottom = b;
						}
					}
				}
			}

			return Position.TOP.equals(position) ? top:bottom;
		}
		return null;
	}

	/**
	 * Builds an unsaved tapt robot with one cause, which fires when the chosen button's
	 * observedField equals "true". It returns null if there is no button at that position.
	 */
	private static Robot createButtonRobot(List<Button> buttons, Position position, String observedField) {
		Robot robot = new Robot();
		robot.automation_mode = "tapt";
		Button button = findButton(buttons, position);
		if (button != null) {
			String buttonId = button.getId();
			List<Condition> conditions = new ArrayList<Condition>();
			Condition condition = new Condition();
			condition.observed_object_id = buttonId;
			condition.observed_object_type = "button";
			condition.observed_field = observedField;
			condition.operator = "==";
			condition.value = "true";
			conditions.add(condition);
			robot.causes = conditions.toArray(new Condition[conditions.size()]);

			return robot;
		} else {
			return null;
		}
	}

	/**
	 * Keeps the robot's first effect, or a new one if there is none, and gives it a fresh scene
	 * with one member for each "type/id" key. All members share aState. Any other effects are
	 * dropped, and a null robot passes through as null.
	 */
	private static Robot applyStateToRobot(Robot aRobot, ObjectState aState, List<String> someAutomatedDesiredStateFields) {
		if (aRobot == null) {
			return null;
		}

		Effect effect = aRobot.effects != null && aRobot.effects.length > 0
				? aRobot.effects[0] : new Effect();
		Scene scene = new Scene();

		for (String keyMember : someAutomatedDesiredStateFields) {
			String[] parts = keyMember.split("/");
			Member member = new Member(parts[0], parts[1], aState);
			scene.putMember(member);
		}

		effect.scene = scene;
		aRobot.effects = new Effect[] {effect};
		return aRobot;
	}

	/**
	 * The first member that has a brightness wins. With no robot, effect, scene
	 * or members, defaultValue is returned.
	 */
	public double brightnessForRobot(Robot aRobot, double defaultValue) {
		if (aRobot == null || aRobot.effects == null || aRobot.effects.length == 0 ||
				aRobot.effects[0].scene == null ||
				aRobot.effects[0].scene.members == null ||
				aRobot.effects[0].scene.members.length == 0) {
			return defaultValue;
		}
		for (Member member : aRobot.effects[0].scene.members) {
			// getDoubleObject is used as a presence test, so a member whose state lacks brightness
			// is skipped rather than read as a number.
			if (member.desired_state.getDoubleObject("brightness") != null) {
				return member.desired_state.getDouble("brightness");
			}
		}

		// No member has a brightness setting.
		return defaultValue;
	}

    /**
     * Saves a long-press robot with power on and aBrightness. If aTargetRobot exists, its own
     * scene members are rewritten and toSendRobot is ignored. Otherwise a new robot is created for
     * aPosition using toSendRobot's member keys. When no button is at that position nothing is
     * saved and savedHandler is not called.
     */
    public void updateBrightnessRobot(final Context context, List<Button> buttons,
	                                  Position aPosition, Robot aTargetRobot, Robot toSendRobot,
	                                  double aBrightness, Robot.RobotCallback savedHandler) {
        if (toSendRobot == null && aTargetRobot == null) {
            return;
        }
	    List<String> someAutomatedDesiredStateFields = collectMemberKeys(aTargetRobot);
	    if (aTargetRobot == null) {
		    aTargetRobot = createButtonRobot(buttons, aPosition, "long_pressed");
		    someAutomatedDesiredStateFields = collectMemberKeys(toSendRobot);

	    }
	    final Robot robot = aTargetRobot;
	    ObjectState bright = new ObjectState();
	    bright.setValue("powered", true);
	    bright.setValue("brightness", aBrightness);
	    Robot brightRobot = applyStateToRobot(robot, bright, someAutomatedDesiredStateFields);
	    if (brightRobot != null) {
		    brightRobot.save(context, savedHandler);
	    }
    }

    /**
     * Produces keys in the same "type/id" form that applyStateToRobot splits apart, so one robot's
     * scene members can be copied onto another.
     */
    private static List<String> collectMemberKeys(Robot robot) {
	    List<String> automatedDesiredStateFields = new ArrayList<String>();
	    if (robot != null) {
		    for (Member m:robot.getEffectMembers()) {
			    automatedDesiredStateFields.add(m.object_type + "/" + m.object_id);
		    }
	    }
	    return automatedDesiredStateFields;
    }

	/**
	 * Returns the first cached energy monitor with this gang's id whose metering_mode display
	 * value equals type, or null if none matches.
	 */
	public EnergyMonitor getMonitor(String type) {
        List<? extends CacheableApiElement> monitors = retrieveList("energy_monitor");
        for (CacheableApiElement m:monitors) {
            EnergyMonitor em = (EnergyMonitor) m;
            if (getGangId().equals(em.gang_id) &&
	            type.equals(em.getDisplayStringValue("metering_mode"))) {
	        return em;
            }
        }
        return null;
    }

    public EnergyMonitor getConsumptionMonitor() {
        return getMonitor("consumption");
    }

    public EnergyMonitor getProductionMonitor() {
        return getMonitor("generation");
    }

	public void setRealtimeActive(boolean realtimeActive) {
		setState("realtime_active", realtimeActive);
	}

	public enum Position {
		TOP,
		BOTTOM
	}
}
