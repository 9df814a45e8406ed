// Stand-in for DataFixerUpper's DynamicOps: names the data format a codec writes (here only NBT).
package com.mojang.serialization;

public interface DynamicOps<T> {
}
