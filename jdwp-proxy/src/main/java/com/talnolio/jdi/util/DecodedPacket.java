/*
 * Parses the fixed JDWP header of one packet's bytes into id, flags, command set and command. For
 * event commands it also reads the suspend policy, the event count and the first event kind, for
 * logging and for ThreadsMonitor. Requests and replies are paired through a static map keyed by
 * packet id: a request records its command set and command, and the reply with that id takes them
 * over and removes the entry, since a reply holds an error code in those bytes. The static tables
 * name command sets, commands and event kinds, and each event kind lists the readers that decode
 * its fields in order. A malformed packet gets a marker error code and keeps its other header
 * fields at zero.
 */
package com.talnolio.jdi.util;

import com.talnolio.jdi.Packet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Decodes the header of a JDWP packet passed between the proxy and jdi.
 */
public class DecodedPacket {

  /**
   * Name of one command set and its command names, where commands[i] names command number i + 1.
   */
  public static class CmdSet {
    private String name;
    private String commands[];

    public CmdSet(String name, String ... commands) {
      this.name = name;
      this.commands = commands;
    }
  }

  /**
   * Indexed by command set number minus 1, so VirtualMachine is set 1 and ThreadReference is set
   * 11; the "???" entries hold positions without a name, so later sets and commands stay aligned.
   */
  private static final CmdSet[] cmdSets = new CmdSet[] {
          new CmdSet("VirtualMachine",
                  "Version", "ClassesBySignature", "AllClasses", "AllThreads",
                  "TopLevelThreadGroups", "Dispose", "IDSizes", "Suspend",
                  "Resume", "Exit", "CreateString", "Capabilities",
                  "ClassPaths", "DisposeObjects", "HoldEvents", "ReleaseEvents",
                  "CapabilitiesNew", "RedefineClasses", "SetDefaultStratum",
                  "AllClassesWithGeneric", "InstanceCounts", "AllModules"),
          new CmdSet("ReferenceType", "Signature", "ClassLoader", "Modifiers",
                  "Fields", "Methods", "GetValues", "SourceFile",
                  "NestedTypes", "Status", "Interfaces", "ClassObject",
                  "SourceDebugExtension", "SignatureWithGeneric", "FieldsWithGeneric", "MethodsWithGeneric",
                  "Instances", "ClassFileVersion", "ConstantPool", "Module"),
          new CmdSet("ClassType", "Superclass", "SetValues",
                  "InvokeMethod", "NewInstance"),
          new CmdSet("ArrayType", "NewInstance"),
          new CmdSet("InterfaceType", "InvokeMethod"),
          new CmdSet("Method", "LineTable", "VariableTable", "Bytecodes",
                  "IsObsolete", "VariableTableWithGeneric"),
          new CmdSet("???"),
          new CmdSet("Field"),
          new CmdSet("ObjectReference", "ReferenceType", "GetValues",
                  "SetValues", "???", "MonitorInfo", "InvokeMethod",
                  "DisableCollection", "EnableCollection", "IsCollected", "ReferringObjects"),
          new CmdSet("StringReference", "Value"),
          new CmdSet("ThreadReference", "Name", "Suspend",
                  "Resume", "Status", "ThreadGroup",
                  "Frames", "FrameCount", "OwnedMonitors",
                  "CurrentContendedMonitor", "Stop", "Interrupt",
                  "SuspendCount", "OwnedMonitorsStackDepthInfo", "ForceEarlyReturn",
                  "IsVirtual"),
          new CmdSet("ThreadGroupReference", "Name", "Parent", "Children"),
          new CmdSet("ArrayReference", "Length", "GetValues", "SetValues"),
          new CmdSet("ClassLoaderReference", "VisibleClasses"),
          new CmdSet("EventRequest", "Set", "Clear", "ClearAllBreakpoints"),
          new CmdSet("StackFrame", "GetValues", "SetValues", "ThisObject", "PopFrames"),
          new CmdSet("ClassObjectReference", "ReflectedType"),
          new CmdSet("ModuleReference", "Name", "ClassLoader")
  };

  /**
   * An event kind's number and name, plus the readers applied in order to decode one event's
   * fields after its kind byte; a kind with no readers decodes no fields.
   */
  public static class EventKind {
    public final String name;
    public final int number;
    public final Function<PacketDecoder, Object> fieldReaders[];

    private EventKind(String name, int number, Function<PacketDecoder, Object>[] fieldReaders) {
      this.name = name;
      this.number = number;
      this.fieldReaders = fieldReaders;
    }

    @SafeVarargs
    static void def(String name, int number, Function<PacketDecoder, Object>... fieldReaders) {
      // A repeated number replaces the earlier definition in the map.
      eventKinds.put(Integer.valueOf(number), new EventKind(name, number, fieldReaders));
    }
  }

  /**
   * Declared before the static block, because static initializers run in source order and def
   * would otherwise find the map still null.
   */
  private static final Map<Integer, EventKind> eventKinds = new HashMap<>();
  // event kinds with the readers for the fields of their events
  static {
    EventKind.def("SINGLE_STEP", 1, PacketDecoder.INT, PacketDecoder.OBJ_REF, PacketDecoder.LOC);
    EventKind.def("BREAKPOINT", 2, PacketDecoder.INT, PacketDecoder.OBJ_REF, PacketDecoder.LOC);
    EventKind.def("FRAME_POP", 3);
    EventKind.def("EXCEPTION", 4, PacketDecoder.INT, PacketDecoder.OBJ_REF, PacketDecoder.LOC, PacketDecoder.TAGGED_REF, PacketDecoder.LOC);
    EventKind.def("USER_DEFINED", 5);
    EventKind.def("THREAD_START", 6, PacketDecoder.INT, PacketDecoder.OBJ_REF);
    EventKind.def("THREAD_DEATH_OR_END", 7, PacketDecoder.INT, PacketDecoder.OBJ_REF);
    EventKind.def("CLASS_PREPARE", 8, PacketDecoder.INT, PacketDecoder.OBJ_REF, PacketDecoder.BYTE, PacketDecoder.CLASS_REF, PacketDecoder.STRING, PacketDecoder.INT);
    EventKind.def("CLASS_UNLOAD", 9, PacketDecoder.INT, PacketDecoder.STRING);
    EventKind.def("CLASS_LOAD", 10);
    EventKind.def("FIELD_ACCESS", 20, PacketDecoder.INT, PacketDecoder.OBJ_REF, PacketDecoder.LOC, PacketDecoder.BYTE, PacketDecoder.CLASS_REF, PacketDecoder.FIELD_REF, PacketDecoder.TAGGED_REF);
    EventKind.def("FIELD_MODIFICATION", 21, PacketDecoder.INT, PacketDecoder.OBJ_REF, PacketDecoder.LOC, PacketDecoder.BYTE, PacketDecoder.CLASS_REF, PacketDecoder.FIELD_REF, PacketDecoder.TAGGED_REF, PacketDecoder.VALUE);
    EventKind.def("EXCEPTION_CATCH", 30);
    EventKind.def("METHOD_ENTRY", 40, PacketDecoder.INT, PacketDecoder.OBJ_REF, PacketDecoder.LOC);
    EventKind.def("METHOD_EXIT", 41, PacketDecoder.INT, PacketDecoder.OBJ_REF, PacketDecoder.LOC);
    EventKind.def("METHOD_EXIT_WITH_RETURN_VALUE", 42, PacketDecoder.INT, PacketDecoder.OBJ_REF, PacketDecoder.LOC, PacketDecoder.VALUE);
    EventKind.def("MONITOR_CONTENDED_ENTER", 43, PacketDecoder.INT, PacketDecoder.OBJ_REF, PacketDecoder.TAGGED_REF, PacketDecoder.LOC);
    EventKind.def("MONITOR_CONTENDED_ENTERED", 44, PacketDecoder.INT, PacketDecoder.OBJ_REF, PacketDecoder.TAGGED_REF, PacketDecoder.LOC);
    EventKind.def("MONITOR_WAIT", 45, PacketDecoder.INT, PacketDecoder.OBJ_REF, PacketDecoder.TAGGED_REF, PacketDecoder.LOC, PacketDecoder.LONG);
    EventKind.def("MONITOR_WAITED", 46, PacketDecoder.INT, PacketDecoder.OBJ_REF, PacketDecoder.TAGGED_REF, PacketDecoder.LOC, PacketDecoder.BOOL);
    EventKind.def("VM_START_OR_INIT", 90, PacketDecoder.INT, PacketDecoder.OBJ_REF);
    EventKind.def("VM_DEATH", 99, PacketDecoder.INT);
    EventKind.def("VM_DISCONNECTED", 100);
  }

  /**
   * The packet bytes as given, not copied; ThreadsMonitor decodes fields past the header from this
   * array.
   */
  private final byte[] data;
  private int length;
  private int id;
  private short flags;
  private short cmdSet;
  private short cmd;

  private short errorCode;

  /**
   * Read only for packets that are neither requests nor replies; it stays 0 otherwise.
   */
  private byte evtSuspendPolicy;
  private int evtNumEvents;

  private byte evtKind; // kind of the first event; with more events, possibly a composite packet

  /**
   * Pending requests by packet id, shared by all instances: request packets add entries and
   * matching replies remove them.
   */
  private static final Map<Integer, CommandData> map = new ConcurrentHashMap<>();

  private static class CommandData {
    private final short cmdSet;
    private final short cmd;

    public CommandData(short cmdSet, short cmd) {
      this.cmdSet = cmdSet;
      this.cmd = cmd;
    }
  }

  /**
   * isReq marks a packet sent toward the VM; for any other packet, the reply flag decides between
   * an incoming command and a reply.
   */
  public DecodedPacket(boolean isReq, byte b[]) throws IOException {
    this.data = b;
    this.length = b.length;
    // 11 bytes is the shortest header: 4 for length, 4 for id, 1 for flags and 2 for the command
    // or the error code.
    if (b.length < 11) {
      // too short for a packet header
      errorCode = (short) 32767;
      return;
    }

    PacketDecoder decoder = new PacketDecoder(b, 0);
    int len = decoder.readInt();
    // The length field counts the whole packet, so it must equal the array size.
    if (len != b.length) {
      // length field does not match the packet size
      errorCode = (short) 32766;
      return;
    }
    this.id = decoder.readInt();
    // Masking keeps the unsigned byte value; for example, 0x80 becomes 128 instead of -128.
    this.flags = (short) (decoder.readByte() & 0xFF);
    if (isReq) {
      this.cmdSet = (short) (decoder.readByte() & 0xFF);
      this.cmd = (short) (decoder.readByte() & 0xFF);
      // Recorded so the reply, which has no command bytes, can be labelled with this command.
      map.put(this.id, new CommandData(cmdSet, cmd));
    }
    else if ((this.flags & Packet.Reply) == 0) { // command packet
      this.cmdSet = (short) (decoder.readByte() & 0xFF);
      this.cmd = (short) (decoder.readByte() & 0xFF);
      // Each field is read only if the packet is long enough: the suspend policy is byte 11, the
      // event count is bytes 12 to 15 and the first event kind is byte 16.
      if (b.length > 11) {
        this.evtSuspendPolicy = decoder.readByte();
      }
      if (b.length > 15) {
        this.evtNumEvents = decoder.readInt();
      }
      if (this.evtNumEvents > 0 && b.length > 16) {
        this.evtKind = b[16];
      }
    }
    else {
      // Removing the entry matches each request to one reply; a reply with no recorded request
      // keeps command set and command at 0.
      CommandData reqCmdData = map.remove(this.id);
      if (reqCmdData != null) {
        this.cmdSet = reqCmdData.cmdSet;
        this.cmd = reqCmdData.cmd;
      }
      // In a reply, bytes 9 and 10 hold the error code where a command holds its set and command.
      this.errorCode = decoder.readShort();
    }
  }

  @Override
  public String toString() {
    // For example, id 5, no error, 40 bytes and a composite event with policy 2 and one breakpoint
    // give "5-Event:Composite#40.2.1.BREAKPOINT"; the event part is added only for command set 64.
    return "" + id + "-" + getCommandString() + ((errorCode != 0) ? (":E" + errorCode) : "") + "#" + length +
            ((cmdSet == 64) ? ("." + evtSuspendPolicy + "." + evtNumEvents + "." + getEventKind()) : "");
  }

  public String getCommandString() {
    String setName = String.valueOf(cmdSet);
    String cmdName = String.valueOf(cmd);
    // Sets 1 to 18 are looked up in cmdSets and 64 is the event set; anything else, or a command
    // past the set's list, stays numeric. For example, set 11 command 2 gives
    // "ThreadReference:Suspend" and set 99 command 5 gives "99:5".
    if (cmdSet > 0 && cmdSet <= cmdSets.length) {
      CmdSet cmdSetRec = cmdSets[cmdSet - 1];
      setName = cmdSetRec.name;
      if (cmd > 0 && cmd <= cmdSetRec.commands.length) {
        cmdName = cmdSetRec.commands[cmd - 1];
      }
    }
    else if (cmdSet == 64) {
      setName = "Event";
      if (cmd == 100) {
        cmdName = "Composite";
      }
    }
    return setName + ":" + cmdName;
  }

  public String getEventKind() {
    // The numeric form is kept when the kind is not registered.
    String kind = String.valueOf(evtKind & 0xFF);
    EventKind eventKindRec = getEventMetadata(evtKind);
    if (eventKindRec != null) {
      kind = eventKindRec.name;
    }
    return kind;
  }

  public static EventKind getEventMetadata(byte evtKind) {
    // Masked to 0..255 so a byte above 127 maps to a non-negative key; an unregistered kind gives
    // null.
    return eventKinds.get(Integer.valueOf(evtKind & 0xFF));
  }

  public byte[] getData() {
    return data;
  }

  public int getId() {
    return id;
  }

  public short getCmdSet() {
    return cmdSet;
  }

  public short getCmd() {
    return cmd;
  }

  public int getEvtNumEvents() {
    return evtNumEvents;
  }

  public byte getEvtSuspendPolicy() {
    return evtSuspendPolicy;
  }


}
