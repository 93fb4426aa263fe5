// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.algo;

public enum DataType {
    LongType, IntegerType, StringType, BigDecimalType, BooleanType, DateType, TimestampType, AnyType
}
