/*
 * Prints a labelled snapshot of JVM CPU load and heap use to standard output. CPU comes from the
 * shared com.sun OperatingSystemMXBean and heap figures from Runtime.
 */
package br.com.jalravia.dfeconverter.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public class MonitorRecursos {

    private static final OperatingSystemMXBean osBean =
            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    public static void logUsoRecursos(String contexto) {
        // getProcessCpuLoad returns a fraction from 0.0 to 1.0, or a negative value when
        // unavailable, so 0.25 prints as 25.00%.
        double cpuJVM = osBean.getProcessCpuLoad() * 100.0;
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the committed total minus its free part and excludes uncommitted room up to
        // maxMemory.
        long heapUsada = runtime.totalMemory() - runtime.freeMemory();
        long heapMax = runtime.maxMemory();

        System.out.printf(">>> [%s]%n", contexto);
        System.out.printf("Uso de CPU da JVM: %.2f%%%n", cpuJVM);
        // Dividing by 1e6 gives decimal megabytes, so 52,428,800 bytes prints as 52.43 MB.
        System.out.printf("Heap JVM usada: %.2f MB%n", heapUsada / 1e6);
        System.out.printf("Heap JVM máxima: %.2f MB%n%n", heapMax / 1e6);
    }
}
