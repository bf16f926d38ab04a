package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;

/** Stand-in for Minecraft's client: player, screen, toasts, client task queue. */
public class Minecraft {
    private static Minecraft instance;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    private final ToastManager toastManager = new ToastManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final User user;

    public Minecraft(User user) {
        this.user = user;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }
    public User getUser() { return user; }
    public ToastManager getToastManager() { return toastManager; }
    /**
     * Always queues the task for runTasks; Minecraft's own execute runs the task at once when
     * called on its own thread.
     */
    public void execute(Runnable task) { tasks.add(task); }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }
}
