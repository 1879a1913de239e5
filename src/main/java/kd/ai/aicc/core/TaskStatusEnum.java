/*
 * Task states; getValue answers the constant's name, which is the text stored in aicc_task.status
 * and in parse results.
 */
package kd.ai.aicc.core;

public enum TaskStatusEnum {
    CREATE, RUNNING, SUCCESS, FAIL;

    public String getValue() {
        return name();
    }
}
