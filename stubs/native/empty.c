/* Empty stand-ins for the maker's base libraries libRdBase.so and libRecorderKernel.so: nothing in them is called. */
