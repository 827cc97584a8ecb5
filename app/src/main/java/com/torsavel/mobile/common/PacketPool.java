package com.torsavel.mobile.common;

import com.torsavel.mobile.bean.CommandInfo;
import com.torsavel.mobile.bean.MeasureData;
import com.torsavel.mobile.bean.PacketBuffer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Reusable command, picture-buffer and touch-sample objects shared by the send, read and touch
 * threads. Each type has a fixed number of objects: obtain() hands out a returned one if there is
 * one, makes a new one while the limit allows, and gives null once all are out. recycle() clears
 * an object and takes it back.
 */
public final class PacketPool {
   private static final int BUFFER_LIMIT = 12;   // 512 KB each; the picture queue holds 10
   private static final int OBJECT_LIMIT = 512;
   private static final Map<Class<?>, ArrayDeque<Object>> idle = new HashMap<>();
   private static final Map<Class<?>, Integer> made = new HashMap<>();

   /**
    * The type comes from the assignment: "CommandInfo cmd = PacketPool.obtain();" passes an empty
    * CommandInfo[] whose component type names the class.
    */
   @SafeVarargs
   @SuppressWarnings("unchecked")
   public static <T> T obtain(T... type) {
      // The element type of the empty varargs array picks the pool, so a call whose result is not
      // assigned to a pooled type has no pool to draw from.
      return (T) take(type.getClass().getComponentType());
   }

   public static void recycle(CommandInfo cmd) {
      cmd.cmdId = 0;
      cmd.cmdIndex = 0;
      cmd.movieType = 0;
      cmd.dstPort = 0;
      cmd.dstIp.setLength(0);
      cmd.result = 0;
      cmd.stopType = 0;
      cmd.stopTag = 0;
      cmd.dataStart = 13;
      cmd.dataLen = 0;
      cmd.packLen = 0;
      cmd.sequence = -1;
      // Nothing checks whether an object is already in the queue, so recycling one twice lets two
      // obtain calls return the same object.
      give(cmd);
   }

   public static void recycle(PacketBuffer buffer) {
      buffer.reset();
      buffer.buffer.clear();
      give(buffer);
   }

   public static void recycle(MeasureData data) {
      data.x = 0;
      data.stamp = 0;
      data.index = 0;
      data.action = 0;
      data.y = 0;
      give(data);
   }

   private static synchronized Object take(Class<?> type) {
      ArrayDeque<Object> queue = idle.get(type);
      if (queue != null && !queue.isEmpty()) {
         // push and poll both work at the head of the deque, so each queue is last-in first-out
         // and the most recently recycled object is handed out first.
         return queue.poll();
      }
      // This count only grows, because recycling never lowers it. The limit therefore caps how
      // many objects of a type ever exist; for example, there are at most 12 PacketBuffer objects
      // in all.
      int count = made.containsKey(type) ? made.get(type) : 0;
      if (count >= (type == PacketBuffer.class ? BUFFER_LIMIT : OBJECT_LIMIT)) {
         return null;
      }
      try {
         Object object = type.newInstance();
         made.put(type, count + 1);
         return object;
      } catch (InstantiationException | IllegalAccessException e) {
         // A type with no accessible no-argument constructor fails here with an
         // IllegalArgumentException rather than returning null.
         throw new IllegalArgumentException(type + " cannot be pooled", e);
      }
   }

   private static synchronized void give(Object object) {
      ArrayDeque<Object> queue = idle.get(object.getClass());
      if (queue == null) {
         queue = new ArrayDeque<>();
         idle.put(object.getClass(), queue);
      }
      queue.push(object);
   }
}
