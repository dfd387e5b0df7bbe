// Stand-in for the running Eclipse workbench (needs OSGi): one window and page, services, handlers; the host fills it.
package org.eclipse.ui;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.services.AbstractServiceFactory;

public class Workbench implements IWorkbench, IWorkbenchWindow, IWorkbenchPage, IHandlerService {
	public static final Workbench INSTANCE = new Workbench();

	private final Map<Class<?>, Object> services = new HashMap<>();
	private final Map<Class<?>, AbstractServiceFactory> factories = new HashMap<>();
	private final Map<String, IHandler> handlers = new HashMap<>();
	private Shell shell;
	private ISelection selection = StructuredSelection.EMPTY;

	private Workbench() {
		services.put(IHandlerService.class, this);
	}

	public synchronized void putService(Class<?> api, Object service) {
		services.put(api, service);
	}

	public synchronized void putServiceFactory(Class<?> api, AbstractServiceFactory factory) {
		factories.put(api, factory);
	}

	public void putHandler(String commandId, IHandler handler) {
		// A later handler for the same command replaces the earlier one; Eclipse chooses among
		// handlers by their activeWhen conditions.
		handlers.put(commandId, handler);
	}

	public void setShell(Shell shell) {
		this.shell = shell;
	}

	public void setSelection(ISelection selection) {
		this.selection = selection;
	}

	@Override
	public synchronized Object getService(Class<?> api) {
		Object service = services.get(api);
		AbstractServiceFactory factory = factories.get(api);
		if (service == null && factory != null && (service = factory.create(api, services::get, this)) != null)
			services.put(api, service);
		return service;
	}

	@Override
	public Display getDisplay() {
		return Display.getDefault();
	}

	@Override
	public IWorkbenchWindow getActiveWorkbenchWindow() {
		return this;
	}

	@Override
	public IWorkbenchBrowserSupport getBrowserSupport() {
		// URLs are only printed, where Eclipse's browser support opens them in a browser.
		return id -> url -> System.out.println("openURL " + url);
	}

	@Override
	public Shell getShell() {
		return shell;
	}

	@Override
	public IWorkbenchPage getActivePage() {
		return this;
	}

	@Override
	public ISelection getSelection() {
		return selection;
	}

	@Override
	public Object executeCommand(String commandId, Event trigger)
			throws ExecutionException, NotDefinedException, NotEnabledException, NotHandledException {
		IHandler handler = handlers.get(commandId);
		// Any unregistered id gives NotDefinedException, where Eclipse gives NotHandledException
		// for a defined command that has no handler.
		if (handler == null)
			throw new NotDefinedException(commandId);
		if (!handler.isEnabled())
			throw new NotEnabledException(commandId);
		Shell active = Display.getDefault().getActiveShell();
		Map<String, Object> context = new HashMap<>();
		context.put(HandlerUtil.ACTIVE_SHELL, active != null ? active : shell);
		context.put(HandlerUtil.ACTIVE_WINDOW, this);
		context.put(HandlerUtil.SELECTION, selection);
		return handler.execute(new ExecutionEvent(null, Collections.emptyMap(), trigger, context));
	}
}
