/*
 * Maps each of five IrCommand subclasses to a model name and turns those pairs into ModelType
 * objects, either for one class or for every entry sorted by name. The map is filled once when the
 * class loads. ModelType equality rests on the class alone, so the name does not affect matching.
 */
package ch.cec.ircontrol.device;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import ch.cec.ircontrol.ircommand.CodeCommand;
import ch.cec.ircontrol.ircommand.CodeCommandAlt;
import ch.cec.ircontrol.ircommand.IrCommand;
import ch.cec.ircontrol.ircommand.SelectorCommand;
import ch.cec.ircontrol.ircommand.SelectorCommandAlt;
import ch.cec.ircontrol.ircommand.SelectorCommandVariant;

public class DeviceModelRegistry {
	/**
	 * Filled only by the static initializer below; nothing shown changes it afterwards.
	 */
	private static HashMap<Class<? extends IrCommand>, String> modelNames;
	
	static {
		modelNames = new HashMap<Class<? extends IrCommand>, String>();
		modelNames.put(CodeCommand.class, "CMR-1000");
		modelNames.put(SelectorCommandAlt.class, "ITL-500");
		modelNames.put(CodeCommandAlt.class, "ITR-3500");
		modelNames.put(SelectorCommand.class, "ITLR-3500");
		modelNames.put(SelectorCommandVariant.class, "ITR-7000");		
	}
	
	public static ModelType forClass(Class<? extends IrCommand> modelClass) {
		// An unregistered class still yields a ModelType, but with a null name, because
		// HashMap.get returns null for a missing key.
		return new ModelType(modelClass, modelNames.get(modelClass));
	}
	
	public static ModelType[] allModels() {
		// The array is filled in the HashMap's key order, which is not fixed, so the sort below is
		// what gives callers a stable alphabetical list.
		ModelType[] retVal = new ModelType[modelNames.size()];
		int x = 0;
		for (Class<? extends IrCommand> item : modelNames.keySet()) {
			retVal[x++] = new ModelType(item, modelNames.get(item));
		}
		
		Arrays.sort(retVal, new Comparator<ModelType>() {
			

			@Override
			public int compare(ModelType lhs, ModelType rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		return retVal;
	}
	
	public static class ModelType {
		private Class<? extends IrCommand> modelClass;
		private String modelName;
		
		public ModelType(Class<? extends IrCommand> modelClass, String modelName) {
			this.modelClass = modelClass;
			this.modelName = modelName;
		}
		
		public Class<? extends IrCommand> getModelClass() {
			return modelClass;
		}
		
		public String getName() {
			return modelName;
		}
		
		@Override
		public boolean equals(Object o) {
			// Only the class is compared, so ModelType(SelectorCommand.class, "x") equals the
			// registry's ITLR-3500 entry.
			if (o instanceof ModelType) {
				return ((ModelType)o).modelClass.equals(modelClass);
			}
			return false;
		}
		
		@Override
		public String toString() {
			// String conversion shows the model name, so a list of ModelType objects displays
			// their names.
			return modelName;
		}
	}
}
