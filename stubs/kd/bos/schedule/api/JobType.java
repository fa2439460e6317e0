// Stand-in of the host platform (kd.bos): the kind of a scheduled job.
package kd.bos.schedule.api;

public enum JobType { REALTIME }
