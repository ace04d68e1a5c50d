/*
 * Holds a command made of an ordered list of TCP steps. On parsing, each tcpnetcommand child
 * becomes a step. If the command node itself has an op element, that node is read as one more step
 * and appended last. idXml writes the base XML and then each step one tab deeper. copyTo and clone
 * copy the steps through TcpStep.clone, so a copy holds its own step objects. toModel ignores the
 * steps and gives a generic device action keyed by device id and command key.
 */
package ch.cec.ircontrol.command;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TcpDevice;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.util.XmlUtils;

public class TcpCommand extends Command
{
	/**
	 * Kept in the order parsed or set. getSteps returns a new array and setSteps replaces the
	 * whole contents.
	 */
	private ArrayList<TcpStep> steps;
	private Action stepAction;
	
	public TcpCommand(Device2 remote)
	{
		super(remote);
		
		steps = new ArrayList<TcpStep>();
	}
	
	public TcpCommand(TcpDevice remote, Node node)
	{
		super(remote, node);
		
		steps = new ArrayList<TcpStep>();
		
		for (Node itemNode : XmlUtils.getChildNodesByName(node, "tcpnetcommand"))
		{
			TcpStep step = new TcpStep(remote, this, itemNode);
			steps.add(step);
		}
		
		if (XmlUtils.isParsableAs(node, "op", String.class))
		{
			TcpStep step = new TcpStep(remote, this, node);
			steps.add(step);
		}
	}

	@Override
	public EditItem getEditItem()
	{
		return new TcpStepListPage(this);
	}
	
	// Appends the XML of every step after the command's own XML
	@Override
	public String idXml(String innerIndent)
	{
		String xml = super.idXml(innerIndent);
		
		for (TcpStep step : steps)
		{
			xml += step.toXml(innerIndent + "\t");
		}
		
		return xml;
	}
	
	public void setStepAction(Action stepAction)
	{
		this.stepAction = stepAction;
	}
	
	@Override
	public void copyTo(Command command)
	{
		super.copyTo(command);
		
		if (command instanceof TcpCommand)
		{
			TcpCommand other = (TcpCommand)command;
			// Clearing first stops the target from keeping its old steps next to the copied ones.
			other.steps.clear();
			
			for (TcpStep step : steps)
			{
				other.steps.add(step.clone());
			}
		}
	}
	
	public void setSteps(TcpStep[] steps)
	{
		this.steps.clear();
		this.steps.addAll(Arrays.asList(steps));
	}
	
	@Override
	public Action toModel()
	{
		GenericDeviceAction action = new GenericDeviceAction();
		action.setDevice(getRemote().getId());
		action.setCommand(getKey());
		return action;
	}
	
	@Override
	public TcpCommand clone()
	{
		TcpCommand clone = new TcpCommand(getRemote());
		copyTo(clone);
		return clone;
	}

	public Action getStepAction()
	{
		return stepAction;
	}

	public TcpStep[] getSteps()
	{
		return steps.toArray(new TcpStep[steps.size()]);
	}
}
