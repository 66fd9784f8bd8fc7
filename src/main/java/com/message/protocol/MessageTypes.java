/*
 * Defines the numeric record types of a message protocol. Each id from 0 to 60 maps to a name
 * through idByName and nameOf, and to a RecordType subclass through newMessage. Each nested class
 * does four things: read fills its fields from a BufferCursor in a fixed order, write emits them
 * in that same order, payloadSize predicts how long that output is, and link passes the decoded
 * body to one MessageListener callback. Several ids share one class, so link re-checks
 * record.header.type to pick the callback. Repeated parts go on the wire as an unsigned count
 * followed by that many element bodies, and each element is decoded by its own class's read.
 */
package com.message.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the lookup tables and all message classes as static members, so naming, creating and
 * decoding a record needs no MessageTypes instance.
 */
public final class MessageTypes extends RecordStore {

    /**
     * Maps each name to its id, the reverse of nameOf. A new id needs an entry here, a case in
     * nameOf and a case in newMessage, or the three lookups disagree. A name that is not present
     * gives null from get, not an id.
     */
    static Map<String, Integer> idByName = new HashMap<String, Integer>();
    static {
        idByName.put("code", 0);
        idByName.put("error", 1);
        idByName.put("status", 2);
        idByName.put("receipt", 3);
        idByName.put("authenticate", 4);
        idByName.put("get_devices", 5);
        idByName.put("newDevice", 6);
        idByName.put("device_basic", 7);
        idByName.put("devices", 8);
        idByName.put("deviceDetails", 9);
        idByName.put("getDeviceState", 10);
        idByName.put("deleteDevice", 11);
        idByName.put("getDeviceSchema", 12);
        idByName.put("getDeviceDetails", 13);
        idByName.put("refreshDevice", 14);
        idByName.put("deviceAttribute", 15);
        idByName.put("deviceState", 16);
        idByName.put("setDeviceAttributes", 17);
        idByName.put("attributeSchema", 18);
        idByName.put("deviceSchema", 19);
        idByName.put("addDevice", 20);
        idByName.put("subscribeToType", 21);
        idByName.put("subscribeToKidde", 22);
        idByName.put("safetyEvent", 23);
        idByName.put("zwave_learn_mode", 24);
        idByName.put("zwave_controller_reset", 25);
        idByName.put("zwave_controller_shift", 26);
        idByName.put("zwave_remove_failed_node", 27);
        idByName.put("zwave_replace_failed_node", 28);
        idByName.put("ping", 29);
        idByName.put("pong", 30);
        idByName.put("updateFirmware", 31);
        idByName.put("deletedDevice", 32);
        idByName.put("zwave_exclusion_mode", 33);
        idByName.put("getVersionInfo", 34);
        idByName.put("versionInfo", 35);
        idByName.put("lutronAssignController", 36);
        idByName.put("lutronRemoveController", 37);
        idByName.put("setPollingState", 38);
        idByName.put("genericEvent", 39);
        idByName.put("addGroup", 40);
        idByName.put("deleteGroup", 41);
        idByName.put("addDeviceToGroup", 42);
        idByName.put("deleteDeviceFromGroup", 43);
        idByName.put("setGroupAttributes", 44);
        idByName.put("getGroups", 45);
        idByName.put("group", 46);
        idByName.put("groups", 47);
        idByName.put("user", 48);
        idByName.put("updateUsers", 49);
        idByName.put("getUsers", 50);
        idByName.put("users", 51);
        idByName.put("lockOperation", 52);
        idByName.put("localControlIDRequest", 53);
        idByName.put("localControlIDResponse", 54);
        idByName.put("clientLocalControlToken", 55);
        idByName.put("clientLocalControlTokenSet", 56);
        idByName.put("localControlCommand", 57);
        idByName.put("device_id", 58);
        idByName.put("setDeviceArrayAttributes", 59);
        idByName.put("clientLocalControlTokenResponse", 60);
    }

    /**
     * Returns the name for a type id, or null for anything outside 0 to 60. The (int) cast keeps
     * only the low 32 bits of the long. So 4294967298, which is 2^32 + 2, narrows to 2 and gives
     * "status", while a negative id falls to the default.
     */
    static String nameOf(long id) {
        switch((int)id) {

            case 0: return "code";

            case 1: return "error";

            case 2: return "status";

            case 3: return "receipt";

            case 4: return "authenticate";

            case 5: return "get_devices";

            case 6: return "newDevice";

            case 7: return "device_basic";

            case 8: return "devices";

            case 9: return "deviceDetails";

            case 10: return "getDeviceState";

            case 11: return "deleteDevice";

            case 12: return "getDeviceSchema";

            case 13: return "getDeviceDetails";

            case 14: return "refreshDevice";

            case 15: return "deviceAttribute";

            case 16: return "deviceState";

            case 17: return "setDeviceAttributes";

            case 18: return "attributeSchema";

            case 19: return "deviceSchema";

            case 20: return "addDevice";

            case 21: return "subscribeToType";

            case 22: return "subscribeToKidde";

            case 23: return "safetyEvent";

            case 24: return "zwave_learn_mode";

            case 25: return "zwave_controller_reset";

            case 26: return "zwave_controller_shift";

            case 27: return "zwave_remove_failed_node";

            case 28: return "zwave_replace_failed_node";

            case 29: return "ping";

            case 30: return "pong";

            case 31: return "updateFirmware";

            case 32: return "deletedDevice";

            case 33: return "zwave_exclusion_mode";

            case 34: return "getVersionInfo";

            case 35: return "versionInfo";

            case 36: return "lutronAssignController";

            case 37: return "lutronRemoveController";

            case 38: return "setPollingState";

            case 39: return "genericEvent";

            case 40: return "addGroup";

            case 41: return "deleteGroup";

            case 42: return "addDeviceToGroup";

            case 43: return "deleteDeviceFromGroup";

            case 44: return "setGroupAttributes";

            case 45: return "getGroups";

            case 46: return "group";

            case 47: return "groups";

            case 48: return "user";

            case 49: return "updateUsers";

            case 50: return "getUsers";

            case 51: return "users";

            case 52: return "lockOperation";

            case 53: return "localControlIDRequest";

            case 54: return "localControlIDResponse";

            case 55: return "clientLocalControlToken";

            case 56: return "clientLocalControlTokenSet";

            case 57: return "localControlCommand";

            case 58: return "device_id";

            case 59: return "setDeviceArrayAttributes";

            case 60: return "clientLocalControlTokenResponse";

            // Callers must null-check the result before using it as a name or a key into idByName.
            default: return null;
        }
    }

    /**
     * Creates an empty body object for a type id, ready for read. Its fields stay at Java
     * defaults, 0 and null, until read or the caller fills them. Ids that share a layout each get
     * a fresh instance of the same class, and only link later tells them apart by the record
     * header. The id is narrowed with the same int cast as nameOf.
     */
    static RecordType newMessage(long id) {
        switch ((int)id) {

            case 0: return new CodeMessage();

            case 1: return new ErrorMessage();

            case 2: return new StatusMessage();

            case 3: return new ReceiptMessage();

            case 4: return new AuthenticateMessage();

            case 5: return new GetDevicesMessage();

            case 6: return new NewDeviceMessage();

            case 7: return new DeviceBasicMessage();

            case 8: return new DevicesMessage();

            case 9: return new DeviceDetailsMessage();

            // Ids 10 to 14 all decode the same way. DeviceOperationMessage.link sends each of the
            // five to its own callback.
            case 10: return new DeviceOperationMessage();

            case 11: return new DeviceOperationMessage();

            case 12: return new DeviceOperationMessage();

            case 13: return new DeviceOperationMessage();

            case 14: return new DeviceOperationMessage();

            case 15: return new DeviceAttributeMessage();

            case 16: return new DeviceStateMessage();

            // Id 17 reuses the id 16 layout. The two differ only in the listener method that link
            // calls.
            case 17: return new DeviceStateMessage();

            case 18: return new AttributeSchemaMessage();

            case 19: return new DeviceSchemaMessage();

            case 20: return new AddDeviceMessage();

            // Id 21 carries the same sequence, name and port fields as id 20, so both build an
            // AddDeviceMessage.
            case 21: return new AddDeviceMessage();

            case 22: return new SubscribeToKiddeMessage();

            case 23: return new SafetyEventMessage();

            // Ids 24, 25, 26 and 33 all build a ZWaveControllerMessage. Which controller callback
            // runs is settled in its link.
            case 24: return new ZWaveControllerMessage();

            case 25: return new ZWaveControllerMessage();

            case 26: return new ZWaveControllerMessage();

            case 27: return new ZWaveFailedNodeMessage();

            // Ids 27 and 28 share the failed-node layout of sequence, device string and node
            // number.
            case 28: return new ZWaveFailedNodeMessage();

            case 29: return new PingMessage();

            case 30: return new PongMessage();

            case 31: return new UpdateFirmwareMessage();

            // Id 32 reuses NewDeviceMessage, so a deleted-device record has the same fields as a
            // new-device one. Link sends it to onDeletedDevice instead of onNewDevice.
            case 32: return new NewDeviceMessage();

            case 33: return new ZWaveControllerMessage();

            case 34: return new GetVersionInfoMessage();

            case 35: return new VersionInfoMessage();

            case 36: return new LutronControllerMessage();

            // Ids 36 and 37 share LutronControllerMessage, and its link maps them to the assign
            // and remove callbacks.
            case 37: return new LutronControllerMessage();

            case 38: return new SetPollingStateMessage();

            case 39: return new GenericEventMessage();

            case 40: return new AddGroupMessage();

            case 41: return new DeleteGroupMessage();

            case 42: return new AddDeviceToGroupMessage();

            case 43: return new DeleteDeviceFromGroupMessage();

            case 44: return new SetGroupAttributesMessage();

            case 45: return new GetGroupsMessage();

            case 46: return new GroupMessage();

            case 47: return new GroupsMessage();

            case 48: return new UserMessage();

            case 49: return new UpdateUsersMessage();

            case 50: return new GetUsersMessage();

            case 51: return new UsersMessage();

            case 52: return new LockOperationMessage();

            case 53: return new LocalControlIdRequestMessage();

            case 54: return new LocalControlIdResponseMessage();

            case 55: return new ClientLocalControlTokenMessage();

            // Id 56 is a list of token bodies, not a single token. The single-token class only
            // comes from id 55.
            case 56: return new ClientLocalControlTokenListMessage();

            case 57: return new LocalControlCommandMessage();

            case 58: return new DeviceIdMessage();

            case 59: return new SetDeviceArrayAttributesMessage();

            // Id 60 reuses the token list class of id 56. Link sends it to
            // onClientLocalControlTokenResponse instead of onClientLocalControlTokenSet.
            case 60: return new ClientLocalControlTokenListMessage();

            // Null means the id has no decoder. A caller must check for it before calling read,
            // write or link on the result.
            default: return null;
        }
    }

    /**
     * Target of every link call. Each method here is an empty no-op, so a subclass overrides only
     * the messages it handles and any other message is dropped without error. Each callback gets
     * the Record the body arrived in, whose header holds the type id, and the decoded body.
     * Callbacks that share a body class are told apart only by which one link calls.
     */
    public static class MessageListener {
        /**
         * Also never called for CodeMessage elements nested inside an ErrorMessage. Link runs on
         * the outer body only.
         */
        public void onCode(Record record, CodeMessage message) {
        }

        /**
         * Receives the whole error body, including its nested CodeMessage details array.
         */
        public void onError(Record record, ErrorMessage message) {
        }

        public void onStatus(Record record, StatusMessage message) {
        }

        public void onReceipt(Record record, ReceiptMessage message) {
        }

        public void onAuthenticate(Record record, AuthenticateMessage message) {
        }

        public void onGetDevices(Record record, GetDevicesMessage message) {
        }

        /**
         * Id 6. Shares its body class with onDeletedDevice.
         */
        public void onNewDevice(Record record, NewDeviceMessage message) {
        }

        /**
         * Receives id 32 bodies, decoded with the same NewDeviceMessage class as onNewDevice.
         */
        public void onDeletedDevice(Record record, NewDeviceMessage message) {
        }

        public void onDeviceBasic(Record record, DeviceBasicMessage message) {
        }

        /**
         * Fires only for a standalone id 58 record. DeviceIdMessage elements inside group and
         * array-attribute bodies reach no callback.
         */
        public void onDeviceId(Record record, DeviceIdMessage message) {
        }

        public void onDevices(Record record, DevicesMessage message) {
        }

        public void onDeviceDetails(Record record, DeviceDetailsMessage message) {
        }

        /**
         * This and the next four callbacks, ids 10 to 14, all take a DeviceOperationMessage.
         * Override each one separately, because link calls exactly one of them per record.
         */
        public void onGetDeviceState(Record record, DeviceOperationMessage message) {
        }

        public void onDeleteDevice(Record record, DeviceOperationMessage message) {
        }

        public void onGetDeviceSchema(Record record, DeviceOperationMessage message) {
        }

        public void onGetDeviceDetails(Record record, DeviceOperationMessage message) {
        }

        public void onRefreshDevice(Record record, DeviceOperationMessage message) {
        }

        /**
         * Fires only for a standalone id 15 record. Attribute elements inside state, group and
         * array bodies come through their outer callback.
         */
        public void onDeviceAttribute(Record record, DeviceAttributeMessage message) {
        }

        /**
         * Id 16. Shares the DeviceStateMessage class with onSetDeviceAttributes.
         */
        public void onDeviceState(Record record, DeviceStateMessage message) {
        }

        /**
         * Called for id 17. The body is the same DeviceStateMessage class that onDeviceState
         * receives for id 16.
         */
        public void onSetDeviceAttributes(Record record, DeviceStateMessage message) {
        }

        /**
         * Fires for a standalone id 18 record only. Schemas nested in a DeviceSchemaMessage arrive
         * through onDeviceSchema.
         */
        public void onAttributeSchema(Record record, AttributeSchemaMessage message) {
        }

        public void onDeviceSchema(Record record, DeviceSchemaMessage message) {
        }

        /**
         * Id 20. Shares AddDeviceMessage with onSubscribeToType.
         */
        public void onAddDevice(Record record, AddDeviceMessage message) {
        }

        /**
         * Called for id 21 with an AddDeviceMessage body, since newMessage builds that class for
         * both 20 and 21.
         */
        public void onSubscribeToType(Record record, AddDeviceMessage message) {
        }

        public void onSubscribeToKidde(Record record, SubscribeToKiddeMessage message) {
        }

        public void onSafetyEvent(Record record, SafetyEventMessage message) {
        }

        /**
         * This and the next two callbacks cover ids 24, 25 and 26. All three receive a
         * ZWaveControllerMessage.
         */
        public void onZWaveLearnMode(Record record, ZWaveControllerMessage message) {
        }

        public void onZWaveControllerReset(Record record, ZWaveControllerMessage message) {
        }

        public void onZWaveControllerShift(Record record, ZWaveControllerMessage message) {
        }

        /**
         * This and the next callback cover ids 27 and 28. Both receive a ZWaveFailedNodeMessage.
         */
        public void onZWaveRemoveFailedNode(Record record, ZWaveFailedNodeMessage message) {
        }

        public void onZWaveReplaceFailedNode(Record record, ZWaveFailedNodeMessage message) {
        }

        public void onPing(Record record, PingMessage message) {
        }

        public void onPong(Record record, PongMessage message) {
        }

        public void onUpdateFirmware(Record record, UpdateFirmwareMessage message) {
        }

        /**
         * Id 33 also arrives as a ZWaveControllerMessage, like ids 24 to 26.
         */
        public void onZWaveExclusionMode(Record record, ZWaveControllerMessage message) {
        }

        public void onGetVersionInfo(Record record, GetVersionInfoMessage message) {
        }

        public void onVersionInfo(Record record, VersionInfoMessage message) {
        }

        /**
         * This and the next callback cover ids 36 and 37. Both share LutronControllerMessage.
         */
        public void onLutronAssignController(Record record, LutronControllerMessage message) {
        }

        public void onLutronRemoveController(Record record, LutronControllerMessage message) {
        }

        public void onSetPollingState(Record record, SetPollingStateMessage message) {
        }

        public void onGenericEvent(Record record, GenericEventMessage message) {
        }

        public void onAddGroup(Record record, AddGroupMessage message) {
        }

        public void onDeleteGroup(Record record, DeleteGroupMessage message) {
        }

        public void onAddDeviceToGroup(Record record, AddDeviceToGroupMessage message) {
        }

        public void onDeleteDeviceFromGroup(Record record, DeleteDeviceFromGroupMessage message) {
        }

        public void onSetGroupAttributes(Record record, SetGroupAttributesMessage message) {
        }

        public void onGetGroups(Record record, GetGroupsMessage message) {
        }

        public void onGroup(Record record, GroupMessage message) {
        }

        public void onGroups(Record record, GroupsMessage message) {
        }

        /**
         * Fires for a standalone id 48 record only. UserMessage elements inside UpdateUsersMessage
         * and UsersMessage do not trigger it.
         */
        public void onUser(Record record, UserMessage message) {
        }

        public void onUpdateUsers(Record record, UpdateUsersMessage message) {
        }

        public void onGetUsers(Record record, GetUsersMessage message) {
        }

        public void onUsers(Record record, UsersMessage message) {
        }

        public void onLockOperation(Record record, LockOperationMessage message) {
        }

        public void onLocalControlIDRequest(Record record, LocalControlIdRequestMessage message) {
        }

        public void onLocalControlIDResponse(Record record, LocalControlIdResponseMessage message) {
        }

        /**
         * Id 55 only. Token elements nested in a list body reach the list callbacks below.
         */
        public void onClientLocalControlToken(Record record, ClientLocalControlTokenMessage message) {
        }

        /**
         * Id 56. Same body class as onClientLocalControlTokenResponse.
         */
        public void onClientLocalControlTokenSet(Record record, ClientLocalControlTokenListMessage message) {
        }

        /**
         * Id 60. Same body class as onClientLocalControlTokenSet.
         */
        public void onClientLocalControlTokenResponse(Record record, ClientLocalControlTokenListMessage message) {
        }

        public void onLocalControlCommand(Record record, LocalControlCommandMessage message) {
        }

        public void onSetDeviceArrayAttributes(Record record, SetDeviceArrayAttributesMessage message) {
        }

    }

    /**
     * Body of ids 20 and 21. On the wire it is a sequence as an int, the name as a string, then
     * the port as a short. The declaration order of the fields is not the wire order; read and
     * write set it, and the two must stay in step.
     */
    public static final class AddDeviceMessage extends RecordType {

        /**
         * Ids this class decodes, handed out by supportedVersions. Keep it in line with the cases
         * in newMessage and in link below.
         */
        static long[] typeIds = {20, 21};

        /**
         * Written with writeShort and read with readUnsignedShort. The long type is only storage,
         * and payloadSize counts 2 for this field.
         */
        public long port;

        public String name;

        public long sequence;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // Consumes the three fields from the cursor's current position and leaves the cursor
            // just past the port. Any later read on the same cursor depends on this exact field
            // count and order.
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
            port = buffer.readUnsignedShort();
        }

        @Override
        public void write(BufferCursor buffer) {
            // Emits fields in the order read expects. A null name fails when the string is
            // written, and also in payloadSize below.
            buffer.writeInt(sequence);
            buffer.writeZString(name);
            buffer.writeShort(port);
        }

        @Override
        public long payloadSize() {
            // Each string costs its length() plus one, and the fixed fields add 4 for the sequence
            // and 2 for the port. For a name of "hub" this gives 3 + 1 + 4 + 2 = 10.
            long length = 0;
            length += name.length() + 1;
            return length + 4 + 2;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // The callback is chosen from the record header, not from the class, because this
            // class serves both 20 and 21. A header type other than these two makes no call at
            // all.
            switch ((int) record.header.type) {

                case 20:
                    listener.onAddDevice(record, this);
                    break;
                case 21:
                    listener.onSubscribeToType(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 42. Its wire order is sequence int, name string, flags short, group id int and
     * device id int. DeleteDeviceFromGroupMessage uses the same layout under id 43.
     */
    public static final class AddDeviceToGroupMessage extends RecordType {

        static long[] typeIds = {42};

        public long sequence;

        public String name;

        public long flags;

        public long groupId;

        public long deviceId;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The group id and device id come after the variable-length name, so they sit at no
            // fixed offset from the start of the body.
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
            flags = buffer.readUnsignedShort();
            groupId = buffer.readUnsignedInt();
            deviceId = buffer.readUnsignedInt();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
            // Flags is written as a short, unlike the int-sized ids after it. Changing its width
            // shifts everything that follows.
            buffer.writeShort(flags);
            buffer.writeInt(groupId);
            buffer.writeInt(deviceId);
        }

        @Override
        public long payloadSize() {
            // Counts the name as length() plus one, then 4 + 2 + 4 + 4 for sequence, flags, group
            // id and device id. For the name "kit" this gives 4 + 14 = 18.
            long length = 0;
            length += name.length() + 1;
            return length + 4 + 2 + 4 + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Only id 42 is listed, so this body reaches onAddDeviceToGroup and nothing else.
            switch ((int) record.header.type) {

                case 42:
                    listener.onAddDeviceToGroup(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 40. Its wire order is sequence int, name string, flags short, then a second
     * string, label. Because the fields after the name follow a variable-length string, they can
     * only be reached by reading in order.
     */
    public static final class AddGroupMessage extends RecordType {

        static long[] typeIds = {40};

        public long sequence;

        public String name;

        public long flags;

        public String label;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The label is the last field, so its end also marks the end of this body in the
            // cursor.
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
            flags = buffer.readUnsignedShort();
            label = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
            buffer.writeShort(flags);
            buffer.writeZString(label);
        }

        @Override
        public long payloadSize() {
            // Both strings cost their length() plus one, and the fixed part is 4 for the sequence
            // and 2 for the flags. For the name "g1" and the label "Den" this gives 3 + 4 + 6 =
            // 13.
            long length = 0;
            length += name.length() + 1;
            length += label.length() + 1;
            return length + 4 + 2;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // A single case, id 40, goes to onAddGroup.
            switch ((int) record.header.type) {

                case 40:
                    listener.onAddGroup(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * One attribute description. It has a type code, name, minimum, maximum, unit and format. It
     * is used both as a standalone id 18 record and as the repeated element of
     * DeviceSchemaMessage; in the second case only read, write and payloadSize run, and there is
     * no header or link.
     */
    public static final class AttributeSchemaMessage extends RecordType {

        static long[] typeIds = {18};

        public long type;

        public long minValue;

        public long maxValue;

        public long sequence;

        public String name;

        public String format;

        public String unit;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The wire order is sequence, type, name, min, max, unit, then format. Unit comes
            // before format even though format is declared first.
            sequence = buffer.readUnsignedInt();
            type = buffer.readUnsignedShort();
            name = buffer.readZString();
            // The minimum and maximum travel as short fields, like the type code.
            minValue = buffer.readUnsignedShort();
            maxValue = buffer.readUnsignedShort();
            unit = buffer.readZString();
            format = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeShort(type);
            buffer.writeZString(name);
            buffer.writeShort(minValue);
            buffer.writeShort(maxValue);
            buffer.writeZString(unit);
            buffer.writeZString(format);
        }

        @Override
        public long payloadSize() {
            // Three strings at length() plus one each, plus 4 for the sequence and 2 each for
            // type, min and max. For the name "lvl", the unit "%" and the format "d" this gives 4
            // + 2 + 2 + 10 = 18.
            long length = 0;
            length += name.length() + 1;
            length += unit.length() + 1;
            length += format.length() + 1;
            return length + 4 + 2 + 2 + 2;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Only reached for a standalone id 18 record. Schema elements inside a
            // DeviceSchemaMessage are never linked.
            switch ((int) record.header.type) {

                case 18:
                    listener.onAttributeSchema(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 4: a single string token and no numeric fields.
     */
    public static final class AuthenticateMessage extends RecordType {

        static long[] typeIds = {4};

        public String token;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The whole body is one string, so the cursor ends right after the token.
            token = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeZString(token);
        }

        @Override
        public long payloadSize() {
            // There are no fixed-size fields, hence the + 0. An 8-character token gives 9.
            long length = 0;
            length += token.length() + 1;
            return length + 0;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Dispatches id 4 to onAuthenticate.
            switch ((int) record.header.type) {

                case 4:
                    listener.onAuthenticate(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of ids 56 and 60. It holds a request id, a token prefix string, then a counted list of
     * token bodies, each a pair of strings. Both ids share this layout, and link decides which
     * callback gets it.
     */
    public static final class ClientLocalControlTokenListMessage extends RecordType {

        static long[] typeIds = {56, 60};

        public long requestId;

        public String tokenPrefix;

        /**
         * Write and payloadSize need this array to be non-null. An empty array is fine and goes
         * out as a count of 0.
         */
        public ClientLocalControlTokenMessage[] tokens;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The order is request id, prefix, element count, then the elements back to back.
            requestId = buffer.readUnsignedInt();
            tokenPrefix = buffer.readZString();
            // The count is read before any element. The loop then runs exactly that many element
            // reads, so a wrong count makes the read misalign with whatever follows.
            long tokenCount = buffer.readUnsignedInt();
            List<ClientLocalControlTokenMessage> tokenList = new ArrayList<ClientLocalControlTokenMessage>();
            // A long loop counter matches the long count, so counts above the int range do not
            // wrap the comparison.
            for(long i=0;i<tokenCount;++i) {
                ClientLocalControlTokenMessage token = new ClientLocalControlTokenMessage();
                // Reads only the element's two strings. Elements carry no header of their own, so
                // their typeIds and link play no part here.
                token.read(buffer);
                tokenList.add(token);
            }
            // Turns the list into an array sized to the number read, so a count of 0 gives an
            // empty array rather than null.
            tokens = tokenList.toArray(new ClientLocalControlTokenMessage[tokenList.size()]);
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(requestId);
            buffer.writeZString(tokenPrefix);
            // The count written is always the array length, so writing keeps count and elements in
            // step.
            buffer.writeInt(tokens.length);
            for(int i=0;i<tokens.length;++i) {
                tokens[i].write(buffer);
            }
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // The + 4 here is the element count field, and the final + 4 is the request id. For
            // the prefix "ab" and two tokens of 6 each this gives 3 + 4 + 12 + 4 = 23.
            length += tokenPrefix.length() + 1 + 4;
            for(int i=0;i<tokens.length;++i) {
                // Each element adds its own payloadSize, the two strings only, with no header.
                length += tokens[i].payloadSize();
            }
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 56 goes to the token-set callback and id 60 to the token-response callback,
            // though the body is identical.
            switch ((int) record.header.type) {

                case 56:
                    listener.onClientLocalControlTokenSet(record, this);
                    break;
                case 60:
                    listener.onClientLocalControlTokenResponse(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * One token as two strings, id then value. It is both the id 55 body and the element type
     * inside ClientLocalControlTokenListMessage.
     */
    public static final class ClientLocalControlTokenMessage extends RecordType {

        static long[] typeIds = {55};

        public String tokenId;

        public String tokenValue;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The id comes first and the value second. There is no count or numeric field, so the
            // element ends with the value.
            tokenId = buffer.readZString();
            tokenValue = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeZString(tokenId);
            buffer.writeZString(tokenValue);
        }

        @Override
        public long payloadSize() {
            // Only strings, so the fixed part is + 0. The id "t1" with the value "v1" costs 3 + 3
            // = 6.
            long length = 0;
            length += tokenId.length() + 1;
            length += tokenValue.length() + 1;
            return length + 0;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Only a standalone id 55 record reaches onClientLocalControlToken. Elements inside a
            // token list never pass through here.
            switch ((int) record.header.type) {

                case 55:
                    listener.onClientLocalControlToken(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 0 and also the detail element of ErrorMessage. The wire order is a short code id,
     * label string, value string, then a short level.
     */
    public static final class CodeMessage extends RecordType {

        static long[] typeIds = {0};

        public long codeId;

        public long level;

        public String label;

        public String value;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The level is read last, after both strings, although it is declared before them.
            codeId = buffer.readUnsignedShort();
            label = buffer.readZString();
            value = buffer.readZString();
            level = buffer.readUnsignedShort();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeShort(codeId);
            buffer.writeZString(label);
            buffer.writeZString(value);
            buffer.writeShort(level);
        }

        @Override
        public long payloadSize() {
            // Two strings at length() plus one each, plus 2 for the code id and 2 for the level.
            // For the label "ok" and the value "1" this gives 3 + 2 + 4 = 9.
            long length = 0;
            length += label.length() + 1;
            length += value.length() + 1;
            return length + 2 + 2;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Runs only for a standalone id 0 record. The details of an error body do not trigger
            // onCode.
            switch ((int) record.header.type) {

                case 0:
                    listener.onCode(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 43. It has the same five fields in the same order as AddDeviceToGroupMessage:
     * sequence, name, flags short, group id and device id.
     */
    public static final class DeleteDeviceFromGroupMessage extends RecordType {

        static long[] typeIds = {43};

        public long sequence;

        public String name;

        public long flags;

        public long groupId;

        public long deviceId;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // Any change to this order must be mirrored in write and payloadSize.
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
            flags = buffer.readUnsignedShort();
            groupId = buffer.readUnsignedInt();
            deviceId = buffer.readUnsignedInt();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
            buffer.writeShort(flags);
            buffer.writeInt(groupId);
            buffer.writeInt(deviceId);
        }

        @Override
        public long payloadSize() {
            // The name is length() plus one, and the fixed part is 14. For the name "x" this gives
            // 2 + 14 = 16.
            long length = 0;
            length += name.length() + 1;
            return length + 4 + 2 + 4 + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 43 goes to onDeleteDeviceFromGroup.
            switch ((int) record.header.type) {

                case 43:
                    listener.onDeleteDeviceFromGroup(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 41. Its wire order is sequence, name, flags as a short, then group id as an int.
     * It is laid out like AddGroupMessage up to flags, but ends in a number instead of a label.
     */
    public static final class DeleteGroupMessage extends RecordType {

        static long[] typeIds = {41};

        public long sequence;

        public String name;

        public long flags;

        public long groupId;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The group id is the last field and sits after the variable-length name.
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
            flags = buffer.readUnsignedShort();
            groupId = buffer.readUnsignedInt();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
            buffer.writeShort(flags);
            buffer.writeInt(groupId);
        }

        @Override
        public long payloadSize() {
            // For the name "g1" this gives 3 for the string plus 4 + 2 + 4 for sequence, flags and
            // group id, which is 13.
            long length = 0;
            length += name.length() + 1;
            return length + 4 + 2 + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 41 goes to onDeleteGroup.
            switch ((int) record.header.type) {

                case 41:
                    listener.onDeleteGroup(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * A sequence int followed by a name string. It is the id 15 body and the repeated attribute
     * element of DeviceStateMessage, SetGroupAttributesMessage and
     * SetDeviceArrayAttributesMessage.
     */
    public static final class DeviceAttributeMessage extends RecordType {

        static long[] typeIds = {15};

        public String name;

        public long sequence;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The sequence is read before the name, the reverse of the field declarations.
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
        }

        @Override
        public long payloadSize() {
            // For the name "on" this gives 3 + 4 = 7. That value is the per-element cost in every
            // list that holds attributes.
            long length = 0;
            length += name.length() + 1;
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Only a standalone id 15 record reaches onDeviceAttribute.
            switch ((int) record.header.type) {

                case 15:
                    listener.onDeviceAttribute(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 7 and the element type of DevicesMessage. It holds a device id int, a type short
     * and a name string.
     */
    public static final class DeviceBasicMessage extends RecordType {

        static long[] typeIds = {7};

        public String name;

        public long deviceId;

        public long type;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The two numeric fields come first, so the name is the last thing read. This matters
            // when elements are packed back to back inside DevicesMessage.
            deviceId = buffer.readUnsignedInt();
            type = buffer.readUnsignedShort();
            name = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(deviceId);
            buffer.writeShort(type);
            buffer.writeZString(name);
        }

        @Override
        public long payloadSize() {
            // For the name "lamp" this gives 5 + 4 + 2 = 11.
            long length = 0;
            length += name.length() + 1;
            return length + 4 + 2;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Standalone id 7 records only. List elements inside DevicesMessage are not linked.
            switch ((int) record.header.type) {

                case 7:
                    listener.onDeviceBasic(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 9. It holds a sequence, name, numeric device id, type short, model string, then
     * six int fields: flags, zone, level, mode, value and updated.
     */
    public static final class DeviceDetailsMessage extends RecordType {

        static long[] typeIds = {9};

        public long level;

        public long type;

        public long zone;

        public long flags;

        public long value;

        public long mode;

        public long deviceId;

        public long updated;

        public long sequence;

        public String name;

        public String model;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // Two strings break the layout into three runs. Fields after each string can only be
            // located by reading everything before them.
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
            deviceId = buffer.readUnsignedInt();
            type = buffer.readUnsignedShort();
            model = buffer.readZString();
            flags = buffer.readUnsignedInt();
            zone = buffer.readUnsignedInt();
            level = buffer.readUnsignedInt();
            mode = buffer.readUnsignedInt();
            value = buffer.readUnsignedInt();
            updated = buffer.readUnsignedInt();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
            buffer.writeInt(deviceId);
            buffer.writeShort(type);
            buffer.writeZString(model);
            buffer.writeInt(flags);
            buffer.writeInt(zone);
            buffer.writeInt(level);
            buffer.writeInt(mode);
            buffer.writeInt(value);
            buffer.writeInt(updated);
        }

        @Override
        public long payloadSize() {
            // The fixed part is 4 for sequence, 4 for device id, 2 for type and 4 for each of the
            // six trailing ints, which makes 34. For the name "a" and the model "b" the total is 2
            // + 2 + 34 = 38.
            long length = 0;
            length += name.length() + 1;
            length += model.length() + 1;
            return length + 4 + 4 + 2 + 4 + 4 + 4 + 4 + 4 + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 9 goes to onDeviceDetails.
            switch ((int) record.header.type) {

                case 9:
                    listener.onDeviceDetails(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * A single int device id. It is the id 58 body and the element type of GroupMessage and
     * SetDeviceArrayAttributesMessage.
     */
    public static final class DeviceIdMessage extends RecordType {

        static long[] typeIds = {58};

        public long deviceId;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            deviceId = buffer.readUnsignedInt();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(deviceId);
        }

        /**
         * The size does not depend on the value: each instance, standalone or as an element, costs
         * 4.
         */
        @Override
        public long payloadSize() {
            long length = 0;
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Only a standalone id 58 record reaches onDeviceId.
            switch ((int) record.header.type) {

                case 58:
                    listener.onDeviceId(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body shared by ids 10 to 14: a sequence, a device id carried as a string, and an int of
     * flags. The device id here is text, while DeviceIdMessage and DeviceDetailsMessage carry a
     * number.
     */
    public static final class DeviceOperationMessage extends RecordType {

        static long[] typeIds = {10, 11, 12, 13, 14};

        public String deviceId;

        public long flags;

        public long sequence;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The flags follow the string, so they have no fixed offset.
            sequence = buffer.readUnsignedInt();
            deviceId = buffer.readZString();
            flags = buffer.readUnsignedInt();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(deviceId);
            buffer.writeInt(flags);
        }

        @Override
        public long payloadSize() {
            // For the device id "d7" this gives 3 for the string plus 4 + 4 for sequence and
            // flags, which is 11.
            long length = 0;
            length += deviceId.length() + 1;
            return length + 4 + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Five ids share this body, and the header type alone picks the callback. Any other
            // value is ignored by the default branch.
            switch ((int) record.header.type) {

                case 10:
                    listener.onGetDeviceState(record, this);
                    break;
                case 11:
                    listener.onDeleteDevice(record, this);
                    break;
                case 12:
                    listener.onGetDeviceSchema(record, this);
                    break;
                case 13:
                    listener.onGetDeviceDetails(record, this);
                    break;
                case 14:
                    listener.onRefreshDevice(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 19. It holds a sequence, name, flags int, then a counted list of
     * AttributeSchemaMessage elements written back to back with no headers.
     */
    public static final class DeviceSchemaMessage extends RecordType {

        static long[] typeIds = {19};

        public AttributeSchemaMessage[] attributeSchemas;

        public long flags;

        public long sequence;

        public String name;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
            flags = buffer.readUnsignedInt();
            // This count drives exactly that many element reads. Each element consumes its own
            // seven fields, including three strings.
            long schemaCount = buffer.readUnsignedInt();
            List<AttributeSchemaMessage> schemaList = new ArrayList<AttributeSchemaMessage>();
            for(long i=0;i<schemaCount;++i) {
                AttributeSchemaMessage schema = new AttributeSchemaMessage();
                schema.read(buffer);
                schemaList.add(schema);
            }
            // A count of 0 yields an empty array, never null, so write and payloadSize work on any
            // body that read produced.
            attributeSchemas = schemaList.toArray(new AttributeSchemaMessage[schemaList.size()]);
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
            buffer.writeInt(flags);
            // The element count is taken from the array length, so it cannot disagree with the
            // elements written after it.
            buffer.writeInt(attributeSchemas.length);
            for(int i=0;i<attributeSchemas.length;++i) {
                attributeSchemas[i].write(buffer);
            }
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // The + 4 here is the flags field, and the final 4 + 4 covers the sequence and the
            // element count. For the name "lamp" and one schema costing 18 this gives 9 + 18 + 8 =
            // 35.
            length += name.length() + 1 + 4;
            for(int i=0;i<attributeSchemas.length;++i) {
                length += attributeSchemas[i].payloadSize();
            }
            return length + 4 + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 19 goes to onDeviceSchema. The nested schemas reach no callback of their own.
            switch ((int) record.header.type) {

                case 19:
                    listener.onDeviceSchema(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of ids 16 and 17. It holds a sequence, name, flags int, value int, then a counted list
     * of DeviceAttributeMessage elements.
     */
    public static final class DeviceStateMessage extends RecordType {

        static long[] typeIds = {16, 17};

        public long value;

        public long flags;

        public DeviceAttributeMessage[] attributes;

        public long sequence;

        public String name;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
            flags = buffer.readUnsignedInt();
            value = buffer.readUnsignedInt();
            // The count is read right after the value, and the loop trusts it to find the
            // attribute boundaries.
            long attributeCount = buffer.readUnsignedInt();
            List<DeviceAttributeMessage> attributeList = new ArrayList<DeviceAttributeMessage>();
            for(long i=0;i<attributeCount;++i) {
                DeviceAttributeMessage attribute = new DeviceAttributeMessage();
                attribute.read(buffer);
                attributeList.add(attribute);
            }
            attributes = attributeList.toArray(new DeviceAttributeMessage[attributeList.size()]);
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
            buffer.writeInt(flags);
            buffer.writeInt(value);
            // The count is written from the array length just before the elements, matching the
            // position read expects.
            buffer.writeInt(attributes.length);
            for(int i=0;i<attributes.length;++i) {
                attributes[i].write(buffer);
            }
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // The name plus 4 + 4 for flags and value, then the elements, then 4 + 4 for the
            // sequence and the count. For the name "x" and one attribute "on" costing 7 this gives
            // 10 + 7 + 8 = 25.
            length += name.length() + 1 + 4 + 4;
            for(int i=0;i<attributes.length;++i) {
                length += attributes[i].payloadSize();
            }
            return length + 4 + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 16 and id 17 carry the same fields. The header decides between onDeviceState and
            // onSetDeviceAttributes.
            switch ((int) record.header.type) {

                case 16:
                    listener.onDeviceState(record, this);
                    break;
                case 17:
                    listener.onSetDeviceAttributes(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 53: a request id int, then two strings, local id and remote id.
     */
    public static final class LocalControlIdRequestMessage extends RecordType {

        static long[] typeIds = {53};

        public long requestId;

        public String localId;

        public String remoteId;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The local id is read before the remote id, and write repeats that order.
            requestId = buffer.readUnsignedInt();
            localId = buffer.readZString();
            remoteId = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(requestId);
            buffer.writeZString(localId);
            buffer.writeZString(remoteId);
        }

        @Override
        public long payloadSize() {
            // For the strings "L" and "R" this gives 2 + 2 + 4 = 8.
            long length = 0;
            length += localId.length() + 1;
            length += remoteId.length() + 1;
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 53 goes to onLocalControlIDRequest.
            switch ((int) record.header.type) {

                case 53:
                    listener.onLocalControlIDRequest(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 54. It holds the request id and the same local and remote strings as the request
     * body, followed by a controller id string.
     */
    public static final class LocalControlIdResponseMessage extends RecordType {

        static long[] typeIds = {54};

        public long requestId;

        public String controllerId;

        public String localId;

        public String remoteId;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The controller id is read last even though it is declared first. The request id and
            // the first two strings line up with LocalControlIdRequestMessage.
            requestId = buffer.readUnsignedInt();
            localId = buffer.readZString();
            remoteId = buffer.readZString();
            controllerId = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(requestId);
            buffer.writeZString(localId);
            buffer.writeZString(remoteId);
            buffer.writeZString(controllerId);
        }

        @Override
        public long payloadSize() {
            // Three strings plus the 4-byte request id. With each string one character long this
            // gives 6 + 4 = 10.
            long length = 0;
            length += localId.length() + 1;
            length += remoteId.length() + 1;
            length += controllerId.length() + 1;
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 54 goes to onLocalControlIDResponse.
            switch ((int) record.header.type) {

                case 54:
                    listener.onLocalControlIDResponse(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 8. It holds a sequence, name and a counted list of DeviceBasicMessage elements.
     */
    public static final class DevicesMessage extends RecordType {

        static long[] typeIds = {8};

        public DeviceBasicMessage[] devices;

        public long sequence;

        public String name;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
            // Each element read consumes a device id, a type and a name. The count decides how
            // many such triples follow.
            long deviceCount = buffer.readUnsignedInt();
            List<DeviceBasicMessage> deviceList = new ArrayList<DeviceBasicMessage>();
            for(long i=0;i<deviceCount;++i) {
                DeviceBasicMessage device = new DeviceBasicMessage();
                device.read(buffer);
                deviceList.add(device);
            }
            // An empty list becomes a zero-length array, not null.
            devices = deviceList.toArray(new DeviceBasicMessage[deviceList.size()]);
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
            buffer.writeInt(devices.length);
            for(int i=0;i<devices.length;++i) {
                devices[i].write(buffer);
            }
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // The + 4 here is the element count, and the final + 4 is the sequence. For the name
            // "all" and one "lamp" device costing 11 this gives 8 + 11 + 4 = 23.
            length += name.length() + 1 + 4;
            for(int i=0;i<devices.length;++i) {
                length += devices[i].payloadSize();
            }
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Only the outer id 8 record is linked. The device elements are not.
            switch ((int) record.header.type) {

                case 8:
                    listener.onDevices(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 1. It holds an int error code, an error text, then a counted list of CodeMessage
     * details, each a full code body without a header.
     */
    public static final class ErrorMessage extends RecordType {

        static long[] typeIds = {1};

        public long errorCode;

        public String errorText;

        public CodeMessage[] details;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            errorCode = buffer.readUnsignedInt();
            errorText = buffer.readZString();
            // The detail count follows the text directly, and each detail read consumes two shorts
            // and two strings.
            long detailCount = buffer.readUnsignedInt();
            List<CodeMessage> detailList = new ArrayList<CodeMessage>();
            for(long i=0;i<detailCount;++i) {
                CodeMessage detail = new CodeMessage();
                detail.read(buffer);
                detailList.add(detail);
            }
            details = detailList.toArray(new CodeMessage[detailList.size()]);
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(errorCode);
            buffer.writeZString(errorText);
            // The count comes from the array length, so a null details array fails here. An empty
            // one writes a count of 0.
            buffer.writeInt(details.length);
            for(int i=0;i<details.length;++i) {
                details[i].write(buffer);
            }
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // The + 4 here is the detail count, and the final + 4 is the error code. For the text
            // "bad" and one detail costing 9 this gives 8 + 9 + 4 = 21.
            length += errorText.length() + 1 + 4;
            for(int i=0;i<details.length;++i) {
                length += details[i].payloadSize();
            }
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 1 goes to onError. The nested details are delivered inside it, not through
            // onCode.
            switch ((int) record.header.type) {

                case 1:
                    listener.onError(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 39: two int fields, device id then event type, with no strings.
     */
    public static final class GenericEventMessage extends RecordType {

        static long[] typeIds = {39};

        public long deviceId;

        public long eventType;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            deviceId = buffer.readUnsignedInt();
            eventType = buffer.readUnsignedInt();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(deviceId);
            buffer.writeInt(eventType);
        }

        @Override
        public long payloadSize() {
            // The size is fixed at 8 whatever the values.
            long length = 0;
            return length + 4 + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 39 goes to onGenericEvent.
            switch ((int) record.header.type) {

                case 39:
                    listener.onGenericEvent(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 5: a sequence int and a name string.
     */
    public static final class GetDevicesMessage extends RecordType {

        static long[] typeIds = {5};

        public long sequence;

        public String name;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
        }

        @Override
        public long payloadSize() {
            // For the name "all" this gives 4 + 4 = 8.
            long length = 0;
            length += name.length() + 1;
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 5 goes to onGetDevices.
            switch ((int) record.header.type) {

                case 5:
                    listener.onGetDevices(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 45, laid out exactly like GetDevicesMessage with a sequence then a name.
     */
    public static final class GetGroupsMessage extends RecordType {

        static long[] typeIds = {45};

        public long sequence;

        public String name;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
        }

        @Override
        public long payloadSize() {
            // The same sizing as GetDevicesMessage: the name "g" gives 2 + 4 = 6.
            long length = 0;
            length += name.length() + 1;
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 45 goes to onGetGroups.
            switch ((int) record.header.type) {

                case 45:
                    listener.onGetGroups(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 50: a sequence, a name string, then a flags int.
     */
    public static final class GetUsersMessage extends RecordType {

        static long[] typeIds = {50};

        public String name;

        public long sequence;

        public long flags;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
            flags = buffer.readUnsignedInt();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
            buffer.writeInt(flags);
        }

        @Override
        public long payloadSize() {
            // For the name "u" this gives 2 + 4 + 4 = 10.
            long length = 0;
            length += name.length() + 1;
            return length + 4 + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 50 goes to onGetUsers.
            switch ((int) record.header.type) {

                case 50:
                    listener.onGetUsers(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 34, the same sequence-then-name layout as the other get requests.
     */
    public static final class GetVersionInfoMessage extends RecordType {

        static long[] typeIds = {34};

        public long sequence;

        public String name;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
        }

        @Override
        public long payloadSize() {
            // For a 3-character name this gives 4 + 4 = 8.
            long length = 0;
            length += name.length() + 1;
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 34 goes to onGetVersionInfo.
            switch ((int) record.header.type) {

                case 34:
                    listener.onGetVersionInfo(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 46 and the element type of GroupsMessage. It holds a group id int, a flags short,
     * a name string, then a counted list of DeviceIdMessage elements of 4 each.
     */
    public static final class GroupMessage extends RecordType {

        static long[] typeIds = {46};

        public long flags;

        public String name;

        public DeviceIdMessage[] deviceIds;

        public long groupId;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // This body starts with the group id, not a sequence. Flags come before the name, so
            // both numbers sit at fixed offsets.
            groupId = buffer.readUnsignedInt();
            flags = buffer.readUnsignedShort();
            name = buffer.readZString();
            // Each element read consumes one int, so the list occupies 4 times the count after
            // this field.
            long deviceIdCount = buffer.readUnsignedInt();
            List<DeviceIdMessage> deviceIdList = new ArrayList<DeviceIdMessage>();
            for(long i=0;i<deviceIdCount;++i) {
                DeviceIdMessage deviceIdMessage = new DeviceIdMessage();
                deviceIdMessage.read(buffer);
                deviceIdList.add(deviceIdMessage);
            }
            deviceIds = deviceIdList.toArray(new DeviceIdMessage[deviceIdList.size()]);
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(groupId);
            buffer.writeShort(flags);
            buffer.writeZString(name);
            buffer.writeInt(deviceIds.length);
            for(int i=0;i<deviceIds.length;++i) {
                deviceIds[i].write(buffer);
            }
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // The + 4 here is the element count, and the final 4 + 2 covers the group id and
            // flags. For the name "g" with two device ids this gives 6 + 8 + 6 = 20.
            length += name.length() + 1 + 4;
            for(int i=0;i<deviceIds.length;++i) {
                length += deviceIds[i].payloadSize();
            }
            return length + 4 + 2;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Standalone id 46 only. Groups nested in GroupsMessage reach no callback of their
            // own.
            switch ((int) record.header.type) {

                case 46:
                    listener.onGroup(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 47. It holds a sequence, name and a counted list of GroupMessage elements, each
     * with its own nested device id list, so decoding goes two levels deep.
     */
    public static final class GroupsMessage extends RecordType {

        static long[] typeIds = {47};

        public String name;

        public long sequence;

        public GroupMessage[] groups;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
            // Each group element reads its own inner count and ids before the next group begins.
            // An error in an inner count therefore shifts every later group.
            long groupCount = buffer.readUnsignedInt();
            List<GroupMessage> groupList = new ArrayList<GroupMessage>();
            for(long i=0;i<groupCount;++i) {
                GroupMessage group = new GroupMessage();
                group.read(buffer);
                groupList.add(group);
            }
            groups = groupList.toArray(new GroupMessage[groupList.size()]);
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
            buffer.writeInt(groups.length);
            for(int i=0;i<groups.length;++i) {
                groups[i].write(buffer);
            }
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // The + 4 here is the group count, and the final + 4 is the sequence. For the name "h"
            // and one group costing 20 this gives 6 + 20 + 4 = 30.
            length += name.length() + 1 + 4;
            for(int i=0;i<groups.length;++i) {
                length += groups[i].payloadSize();
            }
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 47 goes to onGroups.
            switch ((int) record.header.type) {

                case 47:
                    listener.onGroups(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 57: a command id int, then command and arguments as two strings.
     */
    public static final class LocalControlCommandMessage extends RecordType {

        static long[] typeIds = {57};

        public String command;

        public long commandId;

        public String arguments;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The numeric id is read before both strings, although it is declared between them.
            commandId = buffer.readUnsignedInt();
            command = buffer.readZString();
            arguments = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(commandId);
            buffer.writeZString(command);
            buffer.writeZString(arguments);
        }

        @Override
        public long payloadSize() {
            // For the command "on" and the arguments "1" this gives 3 + 2 + 4 = 9.
            long length = 0;
            length += command.length() + 1;
            length += arguments.length() + 1;
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 57 goes to onLocalControlCommand.
            switch ((int) record.header.type) {

                case 57:
                    listener.onLocalControlCommand(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 52. It holds three int fields in the order sequence, device id, operation, and no
     * strings.
     */
    public static final class LockOperationMessage extends RecordType {

        static long[] typeIds = {52};

        public long sequence;

        public long deviceId;

        public long operation;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            sequence = buffer.readUnsignedInt();
            deviceId = buffer.readUnsignedInt();
            operation = buffer.readUnsignedInt();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeInt(deviceId);
            buffer.writeInt(operation);
        }

        @Override
        public long payloadSize() {
            // The size is fixed at 12.
            long length = 0;
            return length + 4 + 4 + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 52 goes to onLockOperation.
            switch ((int) record.header.type) {

                case 52:
                    listener.onLockOperation(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of ids 36 and 37. It holds a sequence, a controller id string, then zone id and
     * controller index as ints.
     */
    public static final class LutronControllerMessage extends RecordType {

        static long[] typeIds = {36, 37};

        public String controllerId;

        public long zoneId;

        public long sequence;

        public long controllerIndex;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The zone id and index follow the string, so they are found only by reading in order.
            sequence = buffer.readUnsignedInt();
            controllerId = buffer.readZString();
            zoneId = buffer.readUnsignedInt();
            controllerIndex = buffer.readUnsignedInt();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(controllerId);
            buffer.writeInt(zoneId);
            buffer.writeInt(controllerIndex);
        }

        @Override
        public long payloadSize() {
            // For the controller id "c1" this gives 3 + 4 + 4 + 4 = 15.
            long length = 0;
            length += controllerId.length() + 1;
            return length + 4 + 4 + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 36 goes to the assign callback and id 37 to the remove callback. Both get this
            // same body.
            switch ((int) record.header.type) {

                case 36:
                    listener.onLutronAssignController(record, this);
                    break;
                case 37:
                    listener.onLutronRemoveController(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of ids 6 and 32. It holds a sequence, a name, a device id int and a flags short.
     */
    public static final class NewDeviceMessage extends RecordType {

        static long[] typeIds = {6, 32};

        public long sequence;

        public String name;

        public long deviceId;

        public long flags;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // Flags are read last, as a short, after the int device id.
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
            deviceId = buffer.readUnsignedInt();
            flags = buffer.readUnsignedShort();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
            buffer.writeInt(deviceId);
            buffer.writeShort(flags);
        }

        @Override
        public long payloadSize() {
            // For the name "d" this gives 2 + 4 + 4 + 2 = 12.
            long length = 0;
            length += name.length() + 1;
            return length + 4 + 4 + 2;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 6 goes to onNewDevice and id 32 to onDeletedDevice. The fields are the same for
            // both.
            switch ((int) record.header.type) {

                case 6:
                    listener.onNewDevice(record, this);
                    break;
                case 32:
                    listener.onDeletedDevice(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 29: a sequence int and a payload string.
     */
    public static final class PingMessage extends RecordType {

        static long[] typeIds = {29};

        public long sequence;

        public String payload;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            sequence = buffer.readUnsignedInt();
            payload = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(payload);
        }

        @Override
        public long payloadSize() {
            // For the payload "hi" this gives 3 + 4 = 7.
            long length = 0;
            length += payload.length() + 1;
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 29 goes to onPing.
            switch ((int) record.header.type) {

                case 29:
                    listener.onPing(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 30: only a payload string. Unlike PingMessage it carries no sequence number.
     */
    public static final class PongMessage extends RecordType {

        static long[] typeIds = {30};

        public String payload;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            payload = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeZString(payload);
        }

        @Override
        public long payloadSize() {
            // No fixed fields, so the payload "hi" costs just 3.
            long length = 0;
            length += payload.length() + 1;
            return length + 0;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 30 goes to onPong.
            switch ((int) record.header.type) {

                case 30:
                    listener.onPong(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 3: a single int receipt id.
     */
    public static final class ReceiptMessage extends RecordType {

        static long[] typeIds = {3};

        public long receiptId;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            receiptId = buffer.readUnsignedInt();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(receiptId);
        }

        @Override
        public long payloadSize() {
            // The size is fixed at 4.
            long length = 0;
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 3 goes to onReceipt.
            switch ((int) record.header.type) {

                case 3:
                    listener.onReceipt(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 23: a sequence int, then an event id int.
     */
    public static final class SafetyEventMessage extends RecordType {

        static long[] typeIds = {23};

        public long eventId;

        public long sequence;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The sequence is read first even though eventId is declared first. The wire order is
            // set here.
            sequence = buffer.readUnsignedInt();
            eventId = buffer.readUnsignedInt();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeInt(eventId);
        }

        @Override
        public long payloadSize() {
            // Two ints make a fixed size of 8.
            long length = 0;
            return length + 4 + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 23 goes to onSafetyEvent.
            switch ((int) record.header.type) {

                case 23:
                    listener.onSafetyEvent(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 59. It holds a sequence, a device id string, a flags short, a counted list of
     * DeviceIdMessage elements and then a second counted list of DeviceAttributeMessage elements.
     * The two lists sit back to back, each preceded by its own count.
     */
    public static final class SetDeviceArrayAttributesMessage extends RecordType {

        static long[] typeIds = {59};

        public long flags;

        public DeviceIdMessage[] deviceIds;

        public DeviceAttributeMessage[] attributes;

        public String deviceId;

        public long sequence;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            sequence = buffer.readUnsignedInt();
            deviceId = buffer.readZString();
            flags = buffer.readUnsignedShort();
            // The first count covers only the numeric device ids. The attribute count is read only
            // after all of them, so it cannot be located without decoding the first list.
            long deviceIdCount = buffer.readUnsignedInt();
            List<DeviceIdMessage> deviceIdList = new ArrayList<DeviceIdMessage>();
            for(long i=0;i<deviceIdCount;++i) {
                DeviceIdMessage deviceIdMessage = new DeviceIdMessage();
                deviceIdMessage.read(buffer);
                deviceIdList.add(deviceIdMessage);
            }
            deviceIds = deviceIdList.toArray(new DeviceIdMessage[deviceIdList.size()]);
            // The second count begins immediately after the last device id element.
            long attributeCount = buffer.readUnsignedInt();
            List<DeviceAttributeMessage> attributeList = new ArrayList<DeviceAttributeMessage>();
            for(long i=0;i<attributeCount;++i) {
                DeviceAttributeMessage attribute = new DeviceAttributeMessage();
                attribute.read(buffer);
                attributeList.add(attribute);
            }
            attributes = attributeList.toArray(new DeviceAttributeMessage[attributeList.size()]);
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(deviceId);
            buffer.writeShort(flags);
            // Both counts come from the array lengths, and the device id list must be written in
            // full before the attribute count.
            buffer.writeInt(deviceIds.length);
            for(int i=0;i<deviceIds.length;++i) {
                deviceIds[i].write(buffer);
            }
            buffer.writeInt(attributes.length);
            for(int i=0;i<attributes.length;++i) {
                attributes[i].write(buffer);
            }
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // This sum holds the string, 4 for the sequence and 2 for the flags.
            length += deviceId.length() + 1 + 4 + 2;
            for(int i=0;i<deviceIds.length;++i) {
                length += deviceIds[i].payloadSize();
            }
            // This is the attribute count field, and the final + 4 is the device id count. For the
            // device id "d", two ids and one attribute "on" this gives 8 + 8 + 4 + 7 + 4 = 31.
            length += 4;
            for(int i=0;i<attributes.length;++i) {
                length += attributes[i].payloadSize();
            }
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 59 goes to onSetDeviceArrayAttributes.
            switch ((int) record.header.type) {

                case 59:
                    listener.onSetDeviceArrayAttributes(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 44. It holds a sequence, name, flags short, interval int, timeout int, then a
     * counted list of DeviceAttributeMessage elements.
     */
    public static final class SetGroupAttributesMessage extends RecordType {

        static long[] typeIds = {44};

        public long timeout;

        public long interval;

        public DeviceAttributeMessage[] attributes;

        public long flags;

        public long sequence;

        public String name;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
            flags = buffer.readUnsignedShort();
            // The interval is read before the timeout, although the fields are declared the other
            // way round.
            interval = buffer.readUnsignedInt();
            timeout = buffer.readUnsignedInt();
            // The attribute count follows the timeout. A count of 0 leaves an empty array.
            long attributeCount = buffer.readUnsignedInt();
            List<DeviceAttributeMessage> attributeList = new ArrayList<DeviceAttributeMessage>();
            for(long i=0;i<attributeCount;++i) {
                DeviceAttributeMessage attribute = new DeviceAttributeMessage();
                attribute.read(buffer);
                attributeList.add(attribute);
            }
            attributes = attributeList.toArray(new DeviceAttributeMessage[attributeList.size()]);
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
            buffer.writeShort(flags);
            buffer.writeInt(interval);
            buffer.writeInt(timeout);
            buffer.writeInt(attributes.length);
            for(int i=0;i<attributes.length;++i) {
                attributes[i].write(buffer);
            }
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // The name plus 4 for sequence, 2 for flags and 4 each for interval and timeout, then
            // the elements. The final + 4 is the count. For the name "g" and no attributes this
            // gives 16 + 4 = 20.
            length += name.length() + 1 + 4 + 2 + 4 + 4;
            for(int i=0;i<attributes.length;++i) {
                length += attributes[i].payloadSize();
            }
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 44 goes to onSetGroupAttributes.
            switch ((int) record.header.type) {

                case 44:
                    listener.onSetGroupAttributes(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 38. It holds a sequence, a device id string, then enabled, interval and timeout
     * as three ints.
     */
    public static final class SetPollingStateMessage extends RecordType {

        static long[] typeIds = {38};

        /**
         * Travels as a full int field rather than a single flag byte, and payloadSize counts 4 for
         * it.
         */
        public long enabled;

        public long interval;

        public String deviceId;

        public long sequence;

        public long timeout;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // All three ints follow the string, in the order enabled, interval, timeout.
            sequence = buffer.readUnsignedInt();
            deviceId = buffer.readZString();
            enabled = buffer.readUnsignedInt();
            interval = buffer.readUnsignedInt();
            timeout = buffer.readUnsignedInt();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(deviceId);
            buffer.writeInt(enabled);
            buffer.writeInt(interval);
            buffer.writeInt(timeout);
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // The string plus three 4-byte fields, with the final + 4 for the sequence. For the
            // device id "d" this gives 2 + 12 + 4 = 18.
            length += deviceId.length() + 1 + 4 + 4 + 4;
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 38 goes to onSetPollingState.
            switch ((int) record.header.type) {

                case 38:
                    listener.onSetPollingState(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 2. It holds a status code int, a status text, a flags short and a detail string.
     */
    public static final class StatusMessage extends RecordType {

        static long[] typeIds = {2};

        public String statusText;

        public long statusCode;

        public long statusFlags;

        public String statusDetail;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The wire order alternates number, string, number, string, and it differs from the
            // declaration order.
            statusCode = buffer.readUnsignedInt();
            statusText = buffer.readZString();
            statusFlags = buffer.readUnsignedShort();
            statusDetail = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(statusCode);
            buffer.writeZString(statusText);
            buffer.writeShort(statusFlags);
            buffer.writeZString(statusDetail);
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // The 4 here is the status code, and the 2 in the next line is the flags. Each fixed
            // size is grouped with a string, so the total is correct even though the grouping does
            // not follow wire order.
            length += statusText.length() + 1 + 4;
            // For the text "ok" and the detail "x" the total is 7 + 4 = 11, which matches 4 + 3 +
            // 2 + 2.
            length += statusDetail.length() + 1 + 2;
            return length + 0;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 2 goes to onStatus.
            switch ((int) record.header.type) {

                case 2:
                    listener.onStatus(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 22. It holds a sequence, a device id string and an interval written as a short.
     */
    public static final class SubscribeToKiddeMessage extends RecordType {

        static long[] typeIds = {22};

        public String deviceId;

        public long interval;

        public long sequence;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            sequence = buffer.readUnsignedInt();
            deviceId = buffer.readZString();
            // The interval is only short-sized here, while the polling and group bodies send their
            // interval as an int.
            interval = buffer.readUnsignedShort();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(deviceId);
            buffer.writeShort(interval);
        }

        @Override
        public long payloadSize() {
            // For the device id "d" this gives 2 + 4 + 2 = 8.
            long length = 0;
            length += deviceId.length() + 1;
            return length + 4 + 2;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 22 goes to onSubscribeToKidde.
            switch ((int) record.header.type) {

                case 22:
                    listener.onSubscribeToKidde(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 31. It holds a sequence followed by four strings in the order device id, version,
     * url, checksum.
     */
    public static final class UpdateFirmwareMessage extends RecordType {

        static long[] typeIds = {31};

        public String checksum;

        public String deviceId;

        public String version;

        public String url;

        public long sequence;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // Four strings in a row: each one's end is found only by reading it, so they must stay
            // in this order.
            sequence = buffer.readUnsignedInt();
            deviceId = buffer.readZString();
            version = buffer.readZString();
            url = buffer.readZString();
            checksum = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(deviceId);
            buffer.writeZString(version);
            buffer.writeZString(url);
            buffer.writeZString(checksum);
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // The + 4 here is the sequence. It is grouped with the first string, so the final term
            // is + 0. With each string one character long this gives 6 + 2 + 2 + 2 = 12.
            length += deviceId.length() + 1 + 4;
            length += version.length() + 1;
            length += url.length() + 1;
            length += checksum.length() + 1;
            return length + 0;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 31 goes to onUpdateFirmware.
            switch ((int) record.header.type) {

                case 31:
                    listener.onUpdateFirmware(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 48 and the element type of UpdateUsersMessage and UsersMessage. It holds a user
     * id int, a name string and a user code string.
     */
    public static final class UserMessage extends RecordType {

        static long[] typeIds = {48};

        public String name;

        public long userId;

        public String userCode;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The numeric id is read first, then the two strings.
            userId = buffer.readUnsignedInt();
            name = buffer.readZString();
            userCode = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(userId);
            buffer.writeZString(name);
            buffer.writeZString(userCode);
        }

        @Override
        public long payloadSize() {
            // For the name "al" and the code "1234" this gives 3 + 5 + 4 = 12.
            long length = 0;
            length += name.length() + 1;
            length += userCode.length() + 1;
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Only a standalone id 48 record reaches onUser. Elements inside user lists do not.
            switch ((int) record.header.type) {

                case 48:
                    listener.onUser(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 49. It holds a sequence, a name, a flags int, then two counted UserMessage lists,
     * added users followed by removed users.
     */
    public static final class UpdateUsersMessage extends RecordType {

        static long[] typeIds = {49};

        public UserMessage[] addedUsers;

        public String name;

        public UserMessage[] removedUsers;

        public long sequence;

        public long flags;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
            flags = buffer.readUnsignedInt();
            // The added list is read in full before the removed count. The removed count's
            // position depends on the size of every added user.
            long addedCount = buffer.readUnsignedInt();
            List<UserMessage> addedList = new ArrayList<UserMessage>();
            for(long i=0;i<addedCount;++i) {
                UserMessage user = new UserMessage();
                user.read(buffer);
                addedList.add(user);
            }
            addedUsers = addedList.toArray(new UserMessage[addedList.size()]);
            // Read only after all added users have been consumed.
            long removedCount = buffer.readUnsignedInt();
            List<UserMessage> removedList = new ArrayList<UserMessage>();
            for(long i=0;i<removedCount;++i) {
                UserMessage user = new UserMessage();
                user.read(buffer);
                removedList.add(user);
            }
            removedUsers = removedList.toArray(new UserMessage[removedList.size()]);
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
            buffer.writeInt(flags);
            // Each list's count is written from its own array length, just before that list.
            buffer.writeInt(addedUsers.length);
            for(int i=0;i<addedUsers.length;++i) {
                addedUsers[i].write(buffer);
            }
            buffer.writeInt(removedUsers.length);
            for(int i=0;i<removedUsers.length;++i) {
                removedUsers[i].write(buffer);
            }
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // The name plus 4 + 4 for sequence and flags.
            length += name.length() + 1 + 4 + 4;
            for(int i=0;i<addedUsers.length;++i) {
                length += addedUsers[i].payloadSize();
            }
            // This is the removed-user count, and the final + 4 is the added-user count. For the
            // name "u", one added user costing 12 and no removed users this gives 10 + 12 + 4 + 4
            // = 30.
            length += 4;
            for(int i=0;i<removedUsers.length;++i) {
                length += removedUsers[i].payloadSize();
            }
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 49 goes to onUpdateUsers.
            switch ((int) record.header.type) {

                case 49:
                    listener.onUpdateUsers(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 51. It holds a sequence, a name, a flags int and a counted list of UserMessage
     * elements.
     */
    public static final class UsersMessage extends RecordType {

        static long[] typeIds = {51};

        public String name;

        public long sequence;

        public UserMessage[] users;

        public long flags;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            sequence = buffer.readUnsignedInt();
            name = buffer.readZString();
            flags = buffer.readUnsignedInt();
            // The count is read after flags and drives one UserMessage read per element.
            long userCount = buffer.readUnsignedInt();
            List<UserMessage> userList = new ArrayList<UserMessage>();
            for(long i=0;i<userCount;++i) {
                UserMessage user = new UserMessage();
                user.read(buffer);
                userList.add(user);
            }
            users = userList.toArray(new UserMessage[userList.size()]);
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(name);
            buffer.writeInt(flags);
            buffer.writeInt(users.length);
            for(int i=0;i<users.length;++i) {
                users[i].write(buffer);
            }
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // The name plus 4 + 4 for sequence and flags, then the elements. The final + 4 is the
            // count. For the name "u" and one user costing 12 this gives 10 + 12 + 4 = 26.
            length += name.length() + 1 + 4 + 4;
            for(int i=0;i<users.length;++i) {
                length += users[i].payloadSize();
            }
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 51 goes to onUsers.
            switch ((int) record.header.type) {

                case 51:
                    listener.onUsers(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of id 35: a sequence int followed by eight strings. Their wire order is set by read and
     * write, not by the order of the declarations.
     */
    public static final class VersionInfoMessage extends RecordType {

        static long[] typeIds = {35};

        public String hardwareVersion;

        public String region;

        public String firmwareVersion;

        public String bootloaderVersion;

        public String manufacturer;

        public String serialNumber;

        public String model;

        public long sequence;

        public String buildDate;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The string order is hardware, firmware, bootloader, serial number, model,
            // manufacturer, build date, region, and write repeats it exactly.
            sequence = buffer.readUnsignedInt();
            hardwareVersion = buffer.readZString();
            firmwareVersion = buffer.readZString();
            bootloaderVersion = buffer.readZString();
            serialNumber = buffer.readZString();
            model = buffer.readZString();
            manufacturer = buffer.readZString();
            buildDate = buffer.readZString();
            region = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(hardwareVersion);
            buffer.writeZString(firmwareVersion);
            buffer.writeZString(bootloaderVersion);
            buffer.writeZString(serialNumber);
            buffer.writeZString(model);
            buffer.writeZString(manufacturer);
            buffer.writeZString(buildDate);
            buffer.writeZString(region);
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // The + 4 here is the sequence, grouped with the first string, so the final term is +
            // 0.
            length += hardwareVersion.length() + 1 + 4;
            length += firmwareVersion.length() + 1;
            length += bootloaderVersion.length() + 1;
            length += serialNumber.length() + 1;
            length += model.length() + 1;
            length += manufacturer.length() + 1;
            length += buildDate.length() + 1;
            // With every string one character long the total is 8 × 2 + 4 = 20.
            length += region.length() + 1;
            return length + 0;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 35 goes to onVersionInfo.
            switch ((int) record.header.type) {

                case 35:
                    listener.onVersionInfo(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body shared by ids 24, 25, 26 and 33: a sequence int and a controller id string.
     */
    public static final class ZWaveControllerMessage extends RecordType {

        static long[] typeIds = {24, 25, 26, 33};

        public String controllerId;

        public long sequence;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // Only two fields, so the cursor ends right after the controller id.
            sequence = buffer.readUnsignedInt();
            controllerId = buffer.readZString();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(controllerId);
        }

        @Override
        public long payloadSize() {
            // For the controller id "c" this gives 2 + 4 = 6.
            long length = 0;
            length += controllerId.length() + 1;
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Four ids share this body. The header type picks one of four callbacks, and any other
            // type is ignored.
            switch ((int) record.header.type) {

                case 24:
                    listener.onZWaveLearnMode(record, this);
                    break;
                case 25:
                    listener.onZWaveControllerReset(record, this);
                    break;
                case 26:
                    listener.onZWaveControllerShift(record, this);
                    break;
                case 33:
                    listener.onZWaveExclusionMode(record, this);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Body of ids 27 and 28. It holds a sequence, a device id string and a node id int.
     */
    public static final class ZWaveFailedNodeMessage extends RecordType {

        static long[] typeIds = {27, 28};

        public long nodeId;

        public String deviceId;

        public long sequence;

        @Override
        protected long[] supportedVersions() {
            return typeIds;
        }

        @Override
        public void read(BufferCursor buffer) {
            // The node id follows the string and is the last field read.
            sequence = buffer.readUnsignedInt();
            deviceId = buffer.readZString();
            nodeId = buffer.readUnsignedInt();
        }

        @Override
        public void write(BufferCursor buffer) {
            buffer.writeInt(sequence);
            buffer.writeZString(deviceId);
            buffer.writeInt(nodeId);
        }

        @Override
        public long payloadSize() {
            long length = 0;
            // The + 4 grouped with the string is the node id, and the final + 4 is the sequence.
            // For the device id "d" this gives 6 + 4 = 10.
            length += deviceId.length() + 1 + 4;
            return length + 4;
        }

        @Override
        public void link(MessageListener listener, Record record) {
            // Id 27 goes to the remove callback and id 28 to the replace callback, with the same
            // body.
            switch ((int) record.header.type) {

                case 27:
                    listener.onZWaveRemoveFailedNode(record, this);
                    break;
                case 28:
                    listener.onZWaveReplaceFailedNode(record, this);
                    break;
                default:
                    break;

            }
        }

    }

}
